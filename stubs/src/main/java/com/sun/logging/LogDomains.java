/*
 * Stand-in for the application server's logging-domain helper: a named logger of java.util.logging.
 */
package com.sun.logging;

import java.util.logging.Logger;

public class LogDomains {
	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}
