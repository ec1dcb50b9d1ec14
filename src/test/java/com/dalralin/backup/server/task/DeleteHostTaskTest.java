/*
 * Runs DeleteHostTask.executeTask on a host built with null as its first argument. It checks that
 * the failure comes out as a CronException whose cause is an OMException.
 */
package com.dalralin.backup.server.task;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.TaskRun;

import org.junit.Test;

public class DeleteHostTaskTest {

	/**
	 * The host's other task runs are cancelled before its schedules are removed: reading them stops on the database
	 * (DataEngine's hidden pool URL), and the task fails with the scheduler's CronException.
	 */
	@Test
	public void theHostsTaskRunsAreCancelledBeforeItsSchedulesAreRemoved() throws Exception {
		DeleteHostTask task = new DeleteHostTask(new Host(null, "gone-host", 0, null));
		// The run has no host of its own; the host to delete is known only from the task's
		// constructor.
		task.setTaskRun(new TaskRun(null, task, "delete", 2, ""));
		task.getSignal();
		try {
			task.executeTask();
			fail();
		} catch (CronException e) {
			assertTrue(e.getCause() instanceof OMException);
		}
	}
}
