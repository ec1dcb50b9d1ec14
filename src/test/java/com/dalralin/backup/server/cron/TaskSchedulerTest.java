/*
 * Tests the task scheduler's dispatch, its licence gate, queue lookup by task type, slots shared
 * between queues and host locks. WaitingTask blocks on a latch so the test can hold tasks running
 * and watch their slots, while LicensedTask finishes at once. The first test feeds a wait list to
 * a TaskThread dispatcher bound to the scheduler's quaternaryQueue, reached by reflection. It
 * checks that slots are taken and given back. TaskScheduler is a singleton shared by all tests,
 * and the licence manager is shut down after the class.
 */
package com.dalralin.backup.server.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.cron.client.HostLockManagerClient;
import com.dalralin.backup.server.cron.client.HostLockManagerClientFactory;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.DeleteTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;

public class TaskSchedulerTest {

	/** A restore-type task that waits for the test to let it finish. */
	static class WaitingTask extends DeleteTask {
		private static final long serialVersionUID = 1L;
		final CountDownLatch release;

		/**
		 * The anonymous TaskRun's instance initializer sets its id, so the scheduler can look the
		 * run up by that number.
		 */
		WaitingTask(final long id, CountDownLatch release) {
			this.release = release;
			setTaskRun(new TaskRun(null, this, "test", 2, "") {
				private static final long serialVersionUID = 1L;
				{
					setTaskRunID(id);
				}
			});
		}

		protected TaskRun executeTask() throws ServerException, InterruptedException {
			// Waits at most ten seconds for the latch, then finishes OK whether or not it was
			// released.
			release.await(10, TimeUnit.SECONDS);
			setStateFinishedOK();
			return run;
		}

		protected TaskRun cleanupTask() {
			return run;
		}

		public String toString() {
			return getTaskName();
		}

		public String getTaskName() {
			return "waiting";
		}

		public String getTaskDescription() {
			return "waiting";
		}

		public String getClassName() {
			return getClass().getName();
		}

		/**
		 * The type getQueueLoad is asked about in the licence test.
		 */
		public int getTaskType() {
			return Task.TYPE_RESTORE_TASK;
		}

		public boolean needsTaskLock() {
			return false;
		}

		public int[] getRequiredPermissions() {
			return new int[0];
		}
	}

	/** A task that is not a delete task: the licence gate applies to it. */
	static class LicensedTask extends Task {
		private static final long serialVersionUID = 1L;

		/**
		 * Same task setup as WaitingTask, but it returns at once and is not a DeleteTask.
		 */
		LicensedTask(final long id) {
			setTaskRun(new TaskRun(null, this, "test", 2, "") {
				private static final long serialVersionUID = 1L;
				{
					setTaskRunID(id);
				}
			});
		}

		protected TaskRun executeTask() {
			setStateFinishedOK();
			return run;
		}

		protected TaskRun cleanupTask() {
			return run;
		}

		public String toString() {
			return getTaskName();
		}

		public String getTaskName() {
			return "licensed";
		}

		public String getTaskDescription() {
			return "licensed";
		}

		public String getClassName() {
			return getClass().getName();
		}

		public int getTaskType() {
			return Task.TYPE_RESTORE_TASK;
		}

		public boolean needsTaskLock() {
			return false;
		}

		public int[] getRequiredPermissions() {
			return new int[0];
		}
	}

	/**
	 * Shuts LicenseManager down once after all tests of the class.
	 */
	@AfterClass
	public static void stopLicenseThread() {
		LicenseManager.shutdown();
	}

	/**
	 * Reads a private field declared on o's own class; a field declared only in a superclass is
	 * not found.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Polls every 50 ms up to 100 times, about five seconds, then asserts, so a count that never
	 * arrives fails showing the actual value.
	 */
	private static void waitFor(TaskQueue queue, int used) throws InterruptedException {
		for (int i = 0; i < 100 && queue.getUsed() != used; i++) {
			Thread.sleep(50);
		}
		assertEquals(used, queue.getUsed());
	}

	@Test
	public void dispatcherStartsTasksWhileSlotsAreFreeAndReleasesThem() throws Exception {
		TaskScheduler scheduler = TaskScheduler.getInstance();
		TaskQueue queue = (TaskQueue) field(scheduler, "quaternaryQueue");
		// A capacity of 2 lets only two of the three tasks run at once.
		assertEquals(2, queue.getCapacity());
		LinkedQueue waitList = new LinkedQueue();
		CountDownLatch release = new CountDownLatch(1);
		WaitingTask[] tasks = new WaitingTask[3];
		for (int i = 0; i < tasks.length; i++) {
			tasks[i] = new WaitingTask(100 + i, release);
			waitList.put(tasks[i]);
		}
		// The dispatcher takes tasks from waitList and starts them while queue has a free slot.
		TaskThread dispatcher = new TaskThread(scheduler, waitList, queue);
		dispatcher.start();
		try {
			waitFor(queue, 2);
			// A pause so that a wrongly started third task would have time to show up.
			Thread.sleep(300);
			assertEquals(2, queue.getUsed());
			// The third task is still at the head of the wait list.
			assertSame(tasks[2], waitList.peek());
			assertEquals(2, scheduler.getRunningTasks().length);
			assertTrue(scheduler.isTaskRunning(100));

			// Releases every waiting task at once; the third starts as soon as a slot frees.
			release.countDown();
			for (WaitingTask task : tasks) {
				// Tasks are threads: one still NEW has not been started yet, and join on an
				// unstarted thread returns at once, so the loop waits for it to start first.
				for (int i = 0; i < 100 && task.getState() == Thread.State.NEW; i++) {
					Thread.sleep(50);
				}
				task.join(5000);
				// Run state 1 and progress 100 are what each finished run reports.
				assertEquals(1, task.getTaskRun().getRunState());
				assertEquals(100, task.getTaskRun().getProgress());
			}
			waitFor(queue, 0);
			assertNull(waitList.peek());
			assertEquals(0, scheduler.getRunningTasks().length);
		} finally {
			// Stops the dispatcher even when an assertion fails, so its thread does not keep
			// taking from the shared queue.
			dispatcher.requestStop();
			dispatcher.join(5000);
		}
	}

	@Test
	public void unlicensedServerRefusesAllButDeleteAndReportTasks() throws Exception {
		// The test run has no licence; everything below relies on that.
		assertFalse(LicenseManager.getInstance().isLicensed());
		TaskScheduler scheduler = TaskScheduler.getInstance();
		LicensedTask task = new LicensedTask(200);
		// the run is refused (not retried later) and takes no slot
		assertTrue(scheduler.tryStartTask(task));
		assertEquals(Thread.State.NEW, task.getState());
		assertFalse(scheduler.isTaskRunning(200));
		assertEquals(0, ((TaskQueue) field(scheduler, "quaternaryQueue")).getUsed());
		// On this unlicensed server the restore queue's load reads -1.0, not 0.
		assertEquals(-1.0, scheduler.getQueueLoad(Task.TYPE_RESTORE_TASK), 0.0);
	}

	@Test
	public void unknownTaskTypeHasNoQueue() {
		try {
			// 9 matches no task type, so CronException is thrown.
			TaskScheduler.getInstance().getQueueLoad(9);
			fail();
		} catch (CronException e) {
			// expected
		}
	}

	@Test
	public void sharedQueuesCountEachOthersTasks() {
		TaskQueue backup = new ThrottledTaskQueue(1, "backup", 4);
		TaskQueue seed = new ThrottledTaskQueue(4, "seed", 4);
		backup.acquireSlot();
		backup.acquireSlot();
		backup.acquireSlot();
		// Three backup slots and no seed slot come to 3, under the shared limit of 4, so seed has
		// room.
		assertTrue(seed.hasRoomFor(backup, "shared", 4));
		seed.acquireSlot();
		// 3 + 1 = 4 reaches the shared limit, so neither queue has room now.
		assertFalse(seed.hasRoomFor(backup, "shared", 4));
		assertFalse(backup.hasRoomFor(seed, "shared", 4));
		// A queue's own availability leaves the shared limit out.
		assertTrue(backup.isAvailable());
		backup.releaseSlot();
		// Giving back one backup slot drops the total to 3, and room returns.
		assertTrue(seed.hasRoomFor(backup, "shared", 4));
	}

	@Test
	public void hostLockIsHeldByOneRunAtATime() throws Exception {
		HostLockManagerClient locks = HostLockManagerClientFactory.getHostLockManagerClient();
		UUID host = new UUID(7, 7);
		// The same run may add the lock again; a different run is refused while it is held.
		assertTrue(locks.addLock(host, 1));
		assertTrue(locks.addLock(host, 1));
		assertFalse(locks.addLock(host, 2));
		try {
			locks.removeLock(host, 2);
			fail();
		} catch (CronException e) {
			// expected: run 2 does not hold the lock
		}
		// One removal frees the lock although run 1 added it twice. Run 2 removes its lock at the
		// end so that later use of the same host id starts unlocked.
		locks.removeLock(host, 1);
		assertTrue(locks.addLock(host, 2));
		locks.removeLock(host, 2);
	}
}
