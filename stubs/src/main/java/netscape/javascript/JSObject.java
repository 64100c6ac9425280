/*
 * Stand-in for the browser's LiveConnect JSObject, which no browser or JDK serves any more. The
 * window of an applet is one object per applet; it keeps the scripts it was asked to eval.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class JSObject {
	private static final Map windows = new WeakHashMap();
	private final List scripts = new ArrayList();

	public static synchronized JSObject getWindow(Applet applet) {
		JSObject window = (JSObject) windows.get(applet);
		if (window == null) {
			window = new JSObject();
			windows.put(applet, window);
		}
		return window;
	}

	public Object eval(String script) {
		scripts.add(script);
		return null;
	}

	/** The scripts this object was asked to eval, in order. */
	public List getScripts() {
		return scripts;
	}
}
