/*
 * Deletes every task run older than KEEP_DAYS in one call, writes the number deleted into the
 * run's log and marks the run finished. Subclasses change only deleteOldTaskRuns to narrow what is
 * deleted, and the rest of the run stays the same.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunPeer;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;

/** The weekly system task that deletes the task runs and their logs older than KEEP_DAYS. */
public class LogCleanupTask extends Task {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(LogCleanupTask.class.getName());

	public static final String NAME = "Task Log Cleanup";
	public static final int KEEP_DAYS = 30;
	public static final int[] REQUIRED_PERMISSIONS = new int[] { -1 };

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		// The only interrupt check here, so once the deletion starts a stop takes effect only
		// after it returns.
		signal.checkInterrupt();
		int deleted = deleteOldTaskRuns();
		// Example: 12 runs removed gives "Deleted 12 task runs older than 30 days".
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Deleted " + deleted + " task runs older than "
				+ KEEP_DAYS + " days"));
		setStateFinishedOK();
		return run;
	}

	/**
	 * Hook for subclasses; returns the number of task runs removed, which executeTask logs.
	 */
	protected int deleteOldTaskRuns() throws ServerException {
		return TaskRunPeer.doDeleteAllOlderThan(KEEP_DAYS);
	}

	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public String toString() {
		return getTaskName();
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
