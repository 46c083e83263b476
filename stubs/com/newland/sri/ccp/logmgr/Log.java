/*
 * Stand-in for the maker's log manager (not served anywhere): the called members, handing on to java.util.logging.
 * The first argument is the log's category; the message parts follow it.
 */
package com.newland.sri.ccp.logmgr;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {
	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public void info(String category, String[] messages) {
		log(Level.INFO, category, messages);
	}

	public void warn(String category, String[] messages) {
		log(Level.WARNING, category, messages);
	}

	public void debug(String category, String[] messages) {
		log(Level.FINE, category, messages);
	}

	private void log(Level level, String category, String[] messages) {
		if (logger.isLoggable(level)) {
			logger.log(level, "[" + category + "] " + String.join(" ", messages));
		}
	}
}
