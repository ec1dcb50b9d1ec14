/*
 * Bridges Velocity's LogChute to log4j: every log call and level check maps Velocity's level id to
 * a log4j level through toLevel, and all messages go to one logger named after this class.
 */
package com.dalralin.util.web.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

/**
 * Hands Velocity's log messages on to log4j.
 */
public class VelocityLogger implements LogChute {
	private static final Logger log = Logger.getLogger(VelocityLogger.class.getName());

	public void init(RuntimeServices services) {
	}

	private static Level toLevel(int level) {
		switch (level) {
		case TRACE_ID:
			return Level.TRACE;
		case DEBUG_ID:
			return Level.DEBUG;
		case INFO_ID:
			return Level.INFO;
		case WARN_ID:
			return Level.WARN;
		default:
			// Any id other than trace, debug, info and warn, including Velocity's error id, maps
			// to ERROR.
			return Level.ERROR;
		}
	}

	public void log(int level, String message) {
		log.log(toLevel(level), message);
	}

	public void log(int level, String message, Throwable t) {
		log.log(toLevel(level), message, t);
	}

	public boolean isLevelEnabled(int level) {
		return log.isEnabledFor(toLevel(level));
	}
}
