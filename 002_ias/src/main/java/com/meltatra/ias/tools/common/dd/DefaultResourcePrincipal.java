/*
 * Holds the name and password of a default resource principal as a schema2beans bean: the
 * constructor registers both as single String properties, the accessors read and write them by
 * property name, and dump prints each through dumpString.
 */
package com.meltatra.ias.tools.common.dd;

import java.util.Vector;

import org.netbeans.modules.schema2beans.Common;
import org.netbeans.modules.schema2beans.GenBeans;

/**
 * Bean for the default-resource-principal element: a name and its password.
 */

public class DefaultResourcePrincipal extends SunBaseBean {
	/**
	 * One list shared by every instance of this class and handed to the base bean.
	 */
	static Vector comparators = new Vector();
	public static final String NAME = "Name";	// NOI18N
	public static final String PASSWORD = "Password";	// NOI18N

	public DefaultResourcePrincipal() {
		this(Common.USE_DEFAULT_VALUES);
	}

	public DefaultResourcePrincipal(int options)
	{
		// The no-argument constructor passes USE_DEFAULT_VALUES; both properties are registered as
		// TYPE_1 strings under the element names name and password.
		super(comparators, new GenBeans.Version(1, 0, 8));
		createProperty("name", NAME, Common.TYPE_1 | Common.TYPE_STRING | Common.TYPE_KEY, String.class);	// NOI18N
		createProperty("password", PASSWORD, Common.TYPE_1 | Common.TYPE_STRING | Common.TYPE_KEY, String.class);	// NOI18N
	}

	public void setName(String value) {
		setValue(NAME, value);
	}

	public String getName() {
		return (String)getValue(NAME);
	}

	public void setPassword(String value) {
		setValue(PASSWORD, value);
	}

	public String getPassword() {
		return (String)getValue(PASSWORD);
	}

	public boolean verify(){
		return true;
	}

	public void dump(StringBuffer str, String indent){
		dumpString(str, indent, NAME, NAME, 0, getName());
		dumpString(str, indent, PASSWORD, PASSWORD, 0, getPassword());
	}
}
