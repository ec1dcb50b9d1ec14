/*
 * Lets a caller hand a disk safe's passphrase to a task and ask whether the task may recur when
 * the disk safe is encrypted.
 */
package com.dalralin.backup.server.task;

/** A task that works on one disk safe and may need its passphrase. */
public interface TaskForSet {
	long getSetID();

	String getPassphrase();

	void setPassphrase(String passphrase);

	boolean supportsRecurrenceWhenEncrypted();
}
