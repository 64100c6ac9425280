/*
 * Stand-in for the schema2beans code generator's GenBeans class, which the generated descriptor
 * beans name for their version. The served schema2beans runtime keeps only Version; this nested
 * Version hands on to it.
 */
package org.netbeans.modules.schema2beans;

public class GenBeans {
	public static class Version extends org.netbeans.modules.schema2beans.Version {
		public Version(int major, int minor, int patch) {
			super(major, minor, patch);
		}
	}
}
