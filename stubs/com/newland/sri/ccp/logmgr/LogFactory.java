/*
 * Stand-in for the maker's log manager (not served anywhere): hands out a Log over java.util.logging.
 */
package com.newland.sri.ccp.logmgr;

public final class LogFactory {
	public static Log getLogger(Class<?> clazz) {
		return new Log(java.util.logging.Logger.getLogger(clazz.getName()));
	}
}
