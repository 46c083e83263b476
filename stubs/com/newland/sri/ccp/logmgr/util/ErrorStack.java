/*
 * Stand-in for the maker's log manager (not served anywhere): an exception's stack trace as text.
 */
package com.newland.sri.ccp.logmgr.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ErrorStack {
	public static String getErrorMsg(Exception e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
