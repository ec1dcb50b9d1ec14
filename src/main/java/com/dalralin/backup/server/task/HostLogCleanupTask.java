/*
 * Reuses the parent's run, which is one interrupt check, the deletion, a logged count and a
 * finished state. Here the deletion is narrowed to the run's host, and unlike the parent this is a
 * user task that may be deleted.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRunPeer;
import com.dalralin.util.ServerException;

/** Deletes the task runs of one host that are older than KEEP_DAYS. */
public class HostLogCleanupTask extends LogCleanupTask {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "Host Task Log Cleanup";

	/** A new host gets a weekly schedule of this task. */
	public static boolean getCreateLogCleanupTaskForNewHosts() {
		return true;
	}

	protected int deleteOldTaskRuns() throws ServerException {
		// Same KEEP_DAYS limit as the system-wide cleanup, applied only to the host of this run.
		return TaskRunPeer.doDeleteAllOlderThanByHost(run.getHostID(), KEEP_DAYS);
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return NAME;
	}

	public int[] getRequiredPermissions() {
		return new int[] { 4 };
	}

	public boolean isSystemTask() {
		return false;
	}

	public boolean isDeletableTask() {
		return true;
	}
}
