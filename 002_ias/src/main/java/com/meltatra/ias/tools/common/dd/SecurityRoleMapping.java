/*
 * Maps one role name to any number of principal and group names in a schema2beans bean. The
 * constructor registers the role name as a single string and the two name lists as repeated
 * strings. The indexed getters, size and add methods reach single elements, and the array getters
 * return a whole list. dump prints the role name, then each list as a header with its count
 * followed by its numbered entries.
 */
package com.meltatra.ias.tools.common.dd;

import java.util.Vector;

import org.netbeans.modules.schema2beans.Common;
import org.netbeans.modules.schema2beans.GenBeans;

/**
 * Bean for the security-role-mapping element: a role name and the principals and groups
 * mapped to it.
 */

public class SecurityRoleMapping extends SunBaseBean {
	static Vector comparators = new Vector();
	public static final String ROLE_NAME = "RoleName";	// NOI18N
	public static final String PRINCIPAL_NAME = "PrincipalName";	// NOI18N
	public static final String GROUP_NAME = "GroupName";	// NOI18N

	public SecurityRoleMapping() {
		this(Common.USE_DEFAULT_VALUES);
	}

	public SecurityRoleMapping(int options)
	{
		super(comparators, new GenBeans.Version(1, 0, 8));
		createProperty("role-name", ROLE_NAME, Common.TYPE_1 | Common.TYPE_STRING | Common.TYPE_KEY, String.class);	// NOI18N
		// TYPE_0_N makes these lists that may be empty; addPrincipalName and addGroupName append
		// to them and return what the base addValue returns.
		createProperty("principal-name", PRINCIPAL_NAME, Common.TYPE_0_N | Common.TYPE_STRING | Common.TYPE_KEY, String.class);	// NOI18N
		createProperty("group-name", GROUP_NAME, Common.TYPE_0_N | Common.TYPE_STRING | Common.TYPE_KEY, String.class);	// NOI18N
	}

	public void setRoleName(String value) {
		setValue(ROLE_NAME, value);
	}

	public String getRoleName() {
		return (String)getValue(ROLE_NAME);
	}

	public String getPrincipalName(int index) {
		return (String)getValue(PRINCIPAL_NAME, index);
	}

	public String[] getPrincipalName() {
		return (String[])getValues(PRINCIPAL_NAME);
	}

	public int sizePrincipalName() {
		return size(PRINCIPAL_NAME);
	}

	public int addPrincipalName(String value) {
		return addValue(PRINCIPAL_NAME, value);
	}

	public String getGroupName(int index) {
		return (String)getValue(GROUP_NAME, index);
	}

	public String[] getGroupName() {
		return (String[])getValues(GROUP_NAME);
	}

	public int sizeGroupName() {
		return size(GROUP_NAME);
	}

	public int addGroupName(String value) {
		return addValue(GROUP_NAME, value);
	}

	public boolean verify(){
		return true;
	}

	public void dump(StringBuffer str, String indent){
		dumpString(str, indent, ROLE_NAME, ROLE_NAME, 0, getRoleName());
		// Each list is printed as its name with the element count in brackets, then one entry per
		// element, labelled #0:, #1: and so on, one tab deeper.
		str.append(indent + PRINCIPAL_NAME + "[" + sizePrincipalName() + "]");	// NOI18N
		for (int i = 0; i < sizePrincipalName(); i++)
			dumpString(str, indent + "\t", "#" + i + ":", PRINCIPAL_NAME, i, getPrincipalName(i));	// NOI18N
		str.append(indent + GROUP_NAME + "[" + sizeGroupName() + "]");	// NOI18N
		for (int i = 0; i < sizeGroupName(); i++)
			dumpString(str, indent + "\t", "#" + i + ":", GROUP_NAME, i, getGroupName(i));	// NOI18N
	}
}
