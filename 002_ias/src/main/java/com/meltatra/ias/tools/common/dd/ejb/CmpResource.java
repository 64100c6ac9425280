package com.meltatra.ias.tools.common.dd.ejb;

import com.meltatra.ias.tools.common.dd.DefaultResourcePrincipal;
import com.meltatra.ias.tools.common.dd.SunBaseBean;

import java.util.Vector;

import org.netbeans.modules.schema2beans.BaseBean;
import org.netbeans.modules.schema2beans.BeanComparator;
import org.netbeans.modules.schema2beans.Common;
import org.netbeans.modules.schema2beans.GenBeans;

/**
 * Bean for the cmp-resource element, holding its jndi-name and
 * default-resource-principal.
 */

public class CmpResource extends SunBaseBean {
	/**
	 * Shared by every CmpResource; adding or removing a comparator changes the list handed to all
	 * beans constructed later.
	 */
	static Vector comparators = new Vector();
	public static final String JNDI_NAME = "JndiName";	// NOI18N
	public static final String DEFAULT_RESOURCE_PRINCIPAL = "DefaultResourcePrincipal";	// NOI18N

	/**
	 * Filled on the first construction and reused after that; the field is not synchronized.
	 */
	static Class stringClass;
	static Class defaultResourcePrincipalClass;

	public CmpResource() {
		this(Common.USE_DEFAULT_VALUES);
	}

	public CmpResource(int options)
	{
		super(comparators, new GenBeans.Version(1, 0, 8));
		createProperty("jndi-name", JNDI_NAME,	// NOI18N
			Common.TYPE_1 | Common.TYPE_STRING | Common.TYPE_KEY,
			(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));	// NOI18N
		createProperty("default-resource-principal", DEFAULT_RESOURCE_PRINCIPAL,	// NOI18N
			Common.TYPE_0_1 | Common.TYPE_BEAN | Common.TYPE_KEY,
			(defaultResourcePrincipalClass == null ? (defaultResourcePrincipalClass = loadClass("com.meltatra.ias.tools.common.dd.DefaultResourcePrincipal")) : defaultResourcePrincipalClass));	// NOI18N

		this.initialize(options);
	}

	void initialize(int options)
	{
	}

	// Setting the value of a child element

	public void setJndiName(String value) {
		setValue(JNDI_NAME, value);
	}
	
	public String getJndiName() {
		return (String)getValue(JNDI_NAME);
	}

	// Setting the value of a child element

	public void setDefaultResourcePrincipal(DefaultResourcePrincipal value) {
		setValue(DEFAULT_RESOURCE_PRINCIPAL, value);
	}
	
	// Returns the value of the child element, if it is there, 
	// null otherwise.

	public DefaultResourcePrincipal getDefaultResourcePrincipal() {
		return (DefaultResourcePrincipal)getValue(DEFAULT_RESOURCE_PRINCIPAL);
	}

	/**
	* No verification is performed; the bean is always reported as valid
	* @return true indicates that the bean is valid
	*/
	public boolean verify(){
		return true;
	}

	/**
	* Add a comparator
	*/
	public static void addComparator(BeanComparator bc){
		comparators.add(bc);
	}

	/**
	* Remove a comparator
	*/
	public static void removeComparator(BeanComparator bc){
		comparators.remove(bc);
	}

	public void dump(StringBuffer str, String indent){
		str.append(indent); 
		String s;
		str.append("JndiName");	// NOI18N
		str.append(indent + "\t");	// NOI18N
		str.append("<");	// NOI18N
		s = getJndiName();
		// A missing name prints as "null"; trimming affects only this output, not the stored
		// value.
		str.append((s == null ? "null" : s.trim()));	// NOI18N
		str.append(">\n");	// NOI18N
		this.dumpAttributes("JndiName", 0, str, indent);	// NOI18N

		str.append(indent); 
		str.append("DefaultResourcePrincipal");	// NOI18N
		BaseBean n = getDefaultResourcePrincipal();
		// An absent principal prints "null" instead of recursing into a child dump.
		if (n != null)
			n.dump(str, indent + "\t");	// NOI18N
		else
			str.append(indent + "\tnull");	// NOI18N
		this.dumpAttributes("DefaultResourcePrincipal", 0, str, indent);	// NOI18N

	}
	public String dumpBeanNode(){
		StringBuffer str = new StringBuffer();
		str.append("CmpResource\n");	// NOI18N
		// The indent starts with a newline, so each field that dump writes begins on its own line.
		this.dump(str, "\n  ");	// NOI18N
		return str.toString();
	}

	// Resolves a class by name, rethrowing a missing class as NoClassDefFoundError
	static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException ex) {
	    // The checked exception becomes an Error so this can run inside the constructor's argument
	    // expressions without a throws clause.
	    throw new NoClassDefFoundError(ex.getMessage());
	}
	}

}
