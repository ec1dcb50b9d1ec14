/*
 * Checks for an interrupt once, has DataEngine recount disk usage in one call and marks the run
 * finished. As a system task it cannot be deleted and needs no task lock.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.DataEngine;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.ServerException;

/** The weekly system task that recounts the disk usage of every host and volume. */
public class SystemQuotaCheckTask extends Task {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "System Quota Check";
	public static final int[] REQUIRED_PERMISSIONS = new int[] { -1 };

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		// The only signal check in this method, made before the recount starts.
		signal.checkInterrupt();
		DataEngine.syncDiskUsage();
		setStateFinishedOK();
		return run;
	}

	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public String toString() {
		return NAME;
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return NAME;
	}

	public String getClassName() {
		return getClass().getName();
	}

	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	public boolean isSystemTask() {
		return true;
	}

	public boolean isDeletableTask() {
		return false;
	}
}
