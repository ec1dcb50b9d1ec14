package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;

/** The services of a worker server that the control server calls. */
public interface WorkerServerClient {
	long queueTask(TaskRun taskRun, Host host, Task task, ScheduledTask scheduledTask, boolean noLocking,
			String passphrase, boolean runCleanup) throws ServerException;

	boolean isDuplicateTask(TaskRun taskRun, Task task, ScheduledTask scheduledTask)
			throws ServerException, OMException;

	Task cancelTask(long taskRunID, int taskType, String taskName, String reason, boolean killTasks)
			throws ServerException;

	boolean isInRunningTasks(long taskRunID) throws ServerException;

	int startCrontab() throws ServerException;

	int shutdownCrontab() throws ServerException;

	NativeDiskInfo getNativeDiskInfo(String volumeId)
			throws ServerException, NativeException, VolumeNotFoundException;
}
