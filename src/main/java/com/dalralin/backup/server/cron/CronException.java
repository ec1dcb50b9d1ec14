/*
 * Adds no state of its own: each constructor hands its message, its cause, or both straight to
 * ServerException, so callers tell it apart by type alone.
 */
package com.dalralin.backup.server.cron;

import com.dalralin.util.ServerException;

/** Thrown when the scheduler cannot take, find or cancel a task. */
public class CronException extends ServerException {
	private static final long serialVersionUID = 1L;

	public CronException(String message) {
		super(message);
	}

	public CronException(String message, Throwable cause) {
		super(message, cause);
	}

	public CronException(Throwable cause) {
		super(cause);
	}
}
