/*
 * Runs every request directly on TaskScheduler.getInstance(), the scheduler of this JVM.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.TaskScheduler;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;

/** The scheduler of this JVM. */
public class CrontabClientImpl implements CrontabClient {

	public long newTask(Host host, Task task, ScheduledTask scheduledTask, String runBy, String passphrase)
			throws CronException {
		// Only a TaskForSet takes the passphrase; for any other kind of task the passphrase is
		// dropped.
		if (task instanceof TaskForSet) {
			((TaskForSet) task).setPassphrase(passphrase);
		}
		return TaskScheduler.getInstance().createAndRunTask(host, task, scheduledTask, false, runBy);
	}

	public int interruptCronDaemon() throws CronException {
		// Calls stopCronThread on the scheduler; the result is always 0.
		TaskScheduler.getInstance().stopCronThread();
		return 0;
	}
}
