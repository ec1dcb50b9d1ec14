/*
 * Subtype of InterruptedException thrown by TaskSignal.checkInterrupt, so a catch can tell a
 * server-wide stop from a stop of one task.
 */
package com.dalralin.backup.server.task;

/** Thrown at a task's check when the global task signal is set. */
public class GlobalTaskSignalInterruptedException extends InterruptedException {
	private static final long serialVersionUID = 1L;

	public GlobalTaskSignalInterruptedException(String message) {
		super(message);
	}
}
