/*
 * Holds the locale, agent and charset of a locale-charset-map element as XML attributes rather
 * than child elements. The constructor registers no properties, and each accessor reads or writes
 * one attribute through the base bean. dump prints all three on one line.
 */
package com.meltatra.ias.tools.common.dd.webapp;

import com.meltatra.ias.tools.common.dd.SunBaseBean;

import java.util.Vector;

import org.netbeans.modules.schema2beans.Common;
import org.netbeans.modules.schema2beans.GenBeans;

/**
 * Bean for the locale-charset-map element: its attributes map a locale, and optionally a user
 * agent, to the charset of their requests.
 */

public class LocaleCharsetMap extends SunBaseBean {
	static Vector comparators = new Vector();
	public static final String LOCALE = "Locale";	// NOI18N
	public static final String AGENT = "Agent";	// NOI18N
	public static final String CHARSET = "Charset";	// NOI18N

	public LocaleCharsetMap() {
		this(Common.USE_DEFAULT_VALUES);
	}

	public LocaleCharsetMap(int options)
	{
		super(comparators, new GenBeans.Version(1, 0, 8));
	}

	public void setLocale(String value) {
		setAttributeValue(LOCALE, value);
	}

	public String getLocale() {
		return getAttributeValue(LOCALE);
	}

	public void setAgent(String value) {
		setAttributeValue(AGENT, value);
	}

	public String getAgent() {
		return getAttributeValue(AGENT);
	}

	public void setCharset(String value) {
		setAttributeValue(CHARSET, value);
	}

	public String getCharset() {
		return getAttributeValue(CHARSET);
	}

	public void dump(StringBuffer str, String indent){
		// String concatenation prints an attribute whose getter returns null as the word null, so
		// a map without an agent shows Agent=null.
		str.append(indent + "Locale=" + getLocale() + " Agent=" + getAgent() + " Charset=" + getCharset());	// NOI18N
	}
}
