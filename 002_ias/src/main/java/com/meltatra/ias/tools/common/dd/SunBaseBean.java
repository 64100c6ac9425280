package com.meltatra.ias.tools.common.dd;

import java.util.Vector;

import org.netbeans.modules.schema2beans.BaseBean;
import org.netbeans.modules.schema2beans.Version;

/**
 * Base of the server's descriptor beans.
 */
public abstract class SunBaseBean extends BaseBean {

	public SunBaseBean(Vector comparators, Version version) {
		super(comparators, version);
	}

	/**
	 * Java serialization calls this on the first ancestor that is not serializable; the bean's
	 * readObject then sets its own comparators and version.
	 */
	protected SunBaseBean() {
		super(null, new Version(Version.MAJVER, Version.MINVER, Version.PTCVER));
	}

	/**
	 * Dumps one String value as the generated beans do: the label, the value in angle brackets on
	 * a line below ("null" when absent), then the property's attributes.
	 */
	protected void dumpString(StringBuffer str, String indent, String label, String property, int index, String value) {
		str.append(indent + label + indent + "\t<" + (value == null ? "null" : value.trim()) + ">\n");	// NOI18N
		dumpAttributes(property, index, str, indent);
	}
}
