package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;

import edu.columbia.cpl.Recurrence;

import org.junit.Test;

public class RetryingTaskTest {

	/** A retrying task whose run is under a schedule that retries every given number of minutes. */
	static class Retry extends RetryingTask {
		private static final long serialVersionUID = 1L;
		final Recurrence recurrence = new Recurrence();

		Retry(int everyMinutes) {
			recurrence.setFrequency(3);
			recurrence.setInterval(everyMinutes);
			TaskRun taskRun = new TaskRun(null, this, "retry", 2, "");
			taskRun.setScheduledTask(new ScheduledTask("retry", null, this, recurrence, true));
			setTaskRun(taskRun);
		}

		int retryAfter() {
			rescheduleForLater();
			assertEquals(1, recurrence.getFrequency());
			return recurrence.getInterval();
		}

		protected TaskRun executeTask() {
			return run;
		}

		protected TaskRun cleanupTask() {
			return run;
		}

		public String toString() {
			return "retry";
		}

		public String getTaskName() {
			return "retry";
		}

		public String getTaskDescription() {
			return "retry";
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
			return new int[0];
		}
	}

	@Test
	public void retryWaitsHalfAsLongAgainByAtLeastAMinuteAndAtMostADay() {
		// the schedule is saved through the database, which does not start here; the new interval is set before
		assertEquals(15, new Retry(10).retryAfter());
		assertEquals(2, new Retry(1).retryAfter());
		assertEquals(2, new Retry(0).retryAfter());
		assertEquals(1440, new Retry(1000).retryAfter());
		assertEquals(1440, new Retry(1440).retryAfter());
	}

	@Test
	public void encryptionInitThatCannotReachTheAgentIsRetried() throws Exception {
		EncryptionInitTask task = new EncryptionInitTask(5L, "secret");
		Recurrence recurrence = new Recurrence();
		recurrence.setFrequency(7);
		TaskRun taskRun = new TaskRun(new Host(null, "agent-host", 0, null), task, "init", 2, "");
		ScheduledTask st = new ScheduledTask("init", null, task, recurrence, true);
		taskRun.setScheduledTask(st);
		task.setTaskRun(taskRun);
		// the agent socket stops before it connects (hidden values), with the ServerException an unreachable agent gives
		task.executeTask();
		assertEquals(-1, taskRun.getRunState());
		assertTrue(st.isEnabled());
		assertEquals(1, recurrence.getFrequency());
	}
}
