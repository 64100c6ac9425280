/*
 * Holds an optional name and an optional nested cmp-resource bean for the enterprise-beans
 * element. Both properties are TYPE_0_1, so either may be absent. dump prints the name through
 * dumpString, then hands the cmp-resource to its own dump one tab deeper, or writes null when none
 * is set.
 */
package com.meltatra.ias.tools.common.dd.ejb;

import com.meltatra.ias.tools.common.dd.SunBaseBean;

import java.util.Vector;

import org.netbeans.modules.schema2beans.BaseBean;
import org.netbeans.modules.schema2beans.Common;
import org.netbeans.modules.schema2beans.GenBeans;

/**
 * Bean for the enterprise-beans element: an optional name and cmp-resource.
 */

public class EnterpriseBeans extends SunBaseBean {
	static Vector comparators = new Vector();
	public static final String NAME = "Name";	// NOI18N
	public static final String CMP_RESOURCE = "CmpResource";	// NOI18N

	public EnterpriseBeans() {
		this(Common.USE_DEFAULT_VALUES);
	}

	public EnterpriseBeans(int options)
	{
		super(comparators, new GenBeans.Version(1, 0, 8));
		createProperty("name", NAME, Common.TYPE_0_1 | Common.TYPE_STRING | Common.TYPE_KEY, String.class);	// NOI18N
		// TYPE_BEAN registers the cmp-resource as a child bean of class CmpResource rather than as
		// a string.
		createProperty("cmp-resource", CMP_RESOURCE, Common.TYPE_0_1 | Common.TYPE_BEAN | Common.TYPE_KEY, CmpResource.class);	// NOI18N
	}

	public void setName(String value) {
		setValue(NAME, value);
	}

	public String getName() {
		return (String)getValue(NAME);
	}

	public void setCmpResource(CmpResource value) {
		setValue(CMP_RESOURCE, value);
	}

	public CmpResource getCmpResource() {
		return (CmpResource)getValue(CMP_RESOURCE);
	}

	public boolean verify(){
		return true;
	}

	public void dump(StringBuffer str, String indent){
		dumpString(str, indent, NAME, NAME, 0, getName());
		str.append(indent + CMP_RESOURCE);	// NOI18N
		BaseBean n = getCmpResource();
		if (n != null)
			n.dump(str, indent + "\t");	// NOI18N
		else
			str.append(indent + "\tnull");	// NOI18N
		// The cmp-resource property's attributes come after the nested bean or the null marker.
		this.dumpAttributes(CMP_RESOURCE, 0, str, indent);
	}
}
