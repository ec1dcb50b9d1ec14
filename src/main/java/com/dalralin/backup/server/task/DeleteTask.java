/*
 * Gives delete tasks a settable onlyDeleteFromDB switch, off by default, and a
 * supportsOnlyDeleteFromDB answer that is false unless a subclass overrides it, as DeleteHostTask
 * does.
 */
package com.dalralin.backup.server.task;

/**
 * A task that deletes stored objects. It may run while the server is unlicensed, and,
 * where it supports it, it can delete only the database rows (when the worker that
 * holds the files is disconnected).
 */
public abstract class DeleteTask extends Task {
	private static final long serialVersionUID = 1L;

	private boolean onlyDeleteFromDB = false;

	public boolean supportsOnlyDeleteFromDB() {
		return false;
	}

	public void setOnlyDeleteFromDB(boolean onlyDeleteFromDB) {
		this.onlyDeleteFromDB = onlyDeleteFromDB;
	}
}
