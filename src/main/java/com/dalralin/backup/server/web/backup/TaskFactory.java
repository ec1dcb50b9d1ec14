/*
 * Builds a one-time ScheduledTask that runs HostInitTask on the given host. The private
 * constructor leaves only the static factory method for use.
 */
package com.dalralin.backup.server.web.backup;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.HostInitTask;

import edu.columbia.cpl.Recurrence;

/**
 * Builds the scheduled tasks that are made on a user's request rather than from a schedule form.
 */
public class TaskFactory {
	private TaskFactory() {
	}

	/** Host discovery (host initialisation), scheduled to run once, by hand. */
	public static ScheduledTask createHostDiscoveryTask(Host host) {
		Recurrence once = new Recurrence();
		once.setFrequency(7);
		return new ScheduledTask(HostInitTask.NAME, host, new HostInitTask(), once, true);
	}
}
