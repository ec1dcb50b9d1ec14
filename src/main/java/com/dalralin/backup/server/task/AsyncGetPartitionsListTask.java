/*
 * Changes nothing in GetPartitionsListTask except the class name it reports, so the two classes
 * can be told apart through getClassName.
 */
package com.dalralin.backup.server.task;

/**
 * GetPartitionsListTask queued to the scheduler (ControlServerClient.spawnAsyncGetPartitionsList) rather than run in
 * the caller's thread.
 */
public class AsyncGetPartitionsListTask extends GetPartitionsListTask {
	private static final long serialVersionUID = 1L;

	public String getClassName() {
		return AsyncGetPartitionsListTask.class.getName();
	}
}
