/*
 * Log4j renders the message through toString, so each line starts with the run id: run 42 with
 * "done" gives "[42] done".
 */
package com.dalralin.backup.server.task.log;

/** A log message of a task run, given to log4j as the message object. */
public class TaskLog4JMsg {
	private final long taskRunID;
	private final String message;

	public TaskLog4JMsg(long taskRunID, String message) {
		this.taskRunID = taskRunID;
		this.message = message;
	}

	public String toString() {
		return "[" + taskRunID + "] " + message;
	}
}
