package com.meltatra.ias.tools.common.dd.ejb;

import com.meltatra.ias.tools.common.dd.SecurityRoleMapping;

/**
 * Reads the sun-ejb-jar.xml shipped beside this class, prints its role mappings and cmp-resource,
 * and writes the graph back out as XML.
 */
public class SunEjbJarExample {

	public static void main(String[] args) throws Exception {
		SunEjbJar jar = SunEjbJar.createGraph(SunEjbJarExample.class.getResourceAsStream("sun-ejb-jar.xml"));
		SecurityRoleMapping[] mappings = jar.getSecurityRoleMapping();
		for (int i = 0; i < mappings.length; i++)
			System.out.println("role " + mappings[i].getRoleName()
				+ ": principals " + String.join(", ", mappings[i].getPrincipalName())
				+ "; groups " + String.join(", ", mappings[i].getGroupName()));
		CmpResource cmp = jar.getEnterpriseBeans().getCmpResource();
		System.out.println("cmp-resource " + cmp.getJndiName() + " as " + cmp.getDefaultResourcePrincipal().getName());
		jar.write(System.out);
	}
}
