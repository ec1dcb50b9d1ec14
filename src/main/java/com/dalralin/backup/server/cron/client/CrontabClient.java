package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.Task;

/** Hands tasks to the scheduler of the server that runs it. */
public interface CrontabClient {
	/** Starts the task on the host; the id of its task run, -1 when it could not start. */
	long newTask(Host host, Task task, ScheduledTask scheduledTask, String runBy, String passphrase)
			throws CronException;

	/** Wakes the cron daemon so that it reloads the schedule. */
	int interruptCronDaemon() throws CronException;
}
