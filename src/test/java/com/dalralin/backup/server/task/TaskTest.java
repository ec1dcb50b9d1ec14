/*
 * Drives Task.run through a scripted subclass to pin down how a run ends: normal finish, stop,
 * kill, failure, dirty data, a kill sent early or globally, and an unsaved run. Each ScriptedTask
 * picks its behaviour from a string and counts cleanupTask calls, so a test reads the run state,
 * progress and cleanup count after run returns. The global TaskSignal is shared by all tasks, so
 * it is reset after every test. The last test checks TaskSignal alone: its own flags first, then
 * the global ones.
 */
package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.ServerException;

import edu.columbia.cpl.Recurrence;

import org.junit.After;
import org.junit.Test;

public class TaskTest {

	/** A task that does what its test asks in executeTask and counts its cleanups. */
	static class ScriptedTask extends Task {
		private static final long serialVersionUID = 1L;
		/**
		 * Chooses what executeTask does: stop, kill, fail or dirty, and any other value finishes
		 * normally.
		 */
		String script;
		/**
		 * Counts the cleanupTask calls that run makes, which shows whether an ending path cleaned
		 * up.
		 */
		int cleanups;

		ScriptedTask(String script, final long id) {
			this.script = script;
			final ScriptedTask task = this;
			// The run ID is set in an instance initializer of an anonymous TaskRun, so each test
			// picks it, including -1 for an unsaved run.
			setTaskRun(new TaskRun(null, task, "test", 2, "") {
				private static final long serialVersionUID = 1L;
				{
					setTaskRunID(id);
				}
			});
		}

		protected TaskRun executeTask() throws ServerException, InterruptedException {
			if (script.equals("stop")) {
				// Stop and kill only set flags; the checkInterrupt below is what interrupts the
				// run.
				getSignal().setSigStop("stopped by test");
			} else if (script.equals("kill")) {
				getSignal().setSigKill("killed by test");
			} else if (script.equals("fail")) {
				throw new ServerException("failed by test");
			} else if (script.equals("dirty")) {
				throw new DirtyException("dirty data, no disk safe named");
			}
			// This check also catches a kill set before run started and a global signal, which the
			// early-kill and global-kill tests rely on.
			signal.checkInterrupt();
			setStateFinishedOK();
			return run;
		}

		protected TaskRun cleanupTask() {
			cleanups++;
			return run;
		}

		public String toString() {
			return script;
		}

		public String getTaskName() {
			return "scripted";
		}

		public String getTaskDescription() {
			return script;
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

	@After
	public void clearGlobalSignal() {
		// The global signal outlives each test, so a kill left set here would interrupt every
		// later task.
		TaskSignal.getGlobalTaskSignal().reset();
	}

	@Test
	public void runReachesFinishedStateWithFullProgress() {
		ScriptedTask task = new ScriptedTask("ok", 11);
		task.run();
		assertEquals(1, task.getTaskRun().getRunState());
		assertEquals(100, task.getTaskRun().getProgress());
		assertNotNull(task.getTaskRun().getTimeEnded());
		assertEquals(0, task.cleanups);
		assertFalse(task.getSignal().isSignalSet());
	}

	@Test
	public void stoppedTaskCleansUpAndEnds() {
		ScriptedTask task = new ScriptedTask("stop", 12);
		task.run();
		// A stop cleans up once, still ends at progress 100, and leaves the signal cleared.
		assertEquals(1, task.cleanups);
		assertEquals(100, task.getTaskRun().getProgress());
		assertFalse(task.getSignal().isSignalSet());
	}

	@Test
	public void killedTaskSkipsCleanupAndProgress() {
		ScriptedTask task = new ScriptedTask("kill", 13);
		task.run();
		// Unlike a stop, a kill skips cleanup, keeps its flag set and leaves progress at -1.
		assertEquals(0, task.cleanups);
		assertTrue(task.getSignal().isKill());
		assertEquals(-1, task.getTaskRun().getProgress());
	}

	@Test
	public void killSentBeforeTheRunStartsStopsIt() {
		ScriptedTask task = new ScriptedTask("ok", 16);
		task.getSignal().setSigKill("cancelled");
		task.run();
		assertTrue(task.getSignal().isKill());
		assertEquals(-1, task.getTaskRun().getProgress());
	}

	@Test
	public void failedTaskIsMarkedErrorAndCleansUp() {
		ScriptedTask task = new ScriptedTask("fail", 14);
		task.run();
		assertEquals(-1, task.getTaskRun().getRunState());
		assertEquals(1, task.cleanups);
		assertEquals(100, task.getTaskRun().getProgress());
	}

	@Test
	public void dirtyDataWithNoDiskSafeMarksTheRunFailed() {
		ScriptedTask task = new ScriptedTask("dirty", 18);
		task.run();
		// A DirtyException ends the run like a ServerException: state -1 and one cleanup.
		assertEquals(-1, task.getTaskRun().getRunState());
		assertEquals(1, task.cleanups);
	}

	@Test
	public void globalKillReachesTheTaskAtItsCheck() {
		TaskSignal.getGlobalTaskSignal().setSigKill("server shutdown");
		ScriptedTask task = new ScriptedTask("ok", 15);
		task.run();
		assertTrue(task.getSignal().isKill());
		// The task's own signal takes on the global kill together with its message.
		assertEquals("server shutdown", task.getSignal().getMessage());
		assertEquals(0, task.cleanups);
	}

	@Test
	public void scheduledTaskHandsOutACopyOfItsTask() throws Exception {
		ScriptedTask task = new ScriptedTask("ok", 17);
		Task copy = new ScheduledTask("nightly", null, task, new Recurrence(), true).getClonedTask();
		assertEquals("ok", copy.toString());
		assertTrue(copy != task);
	}

	@Test
	public void taskWithUnsavedRunIsNotRun() {
		ScriptedTask task = new ScriptedTask("ok", -1);
		task.run();
		// With run ID -1 nothing is executed: the state stays at the 2 given to the TaskRun, and
		// progress stays at -1.
		assertEquals(2, task.getTaskRun().getRunState());
		assertEquals(-1, task.getTaskRun().getProgress());
	}

	@Test
	public void signalChecksOwnThenGlobalSignal() throws InterruptedException {
		TaskSignal signal = new TaskSignal();
		// Neither the own nor the global signal is set, so this returns without throwing.
		signal.checkInterrupt();
		signal.setSigStop("stop");
		try {
			signal.checkInterrupt();
			fail();
		} catch (GlobalTaskSignalInterruptedException e) {
			// A stop on the task's own signal must not come out as the global kind.
			fail();
		} catch (InterruptedException e) {
			assertEquals("stop", e.getMessage());
		}
		assertTrue(signal.isStop());
		assertFalse(signal.isKill());
		signal.reset();
		// With the own signal reset, only the global stop is left, and it surfaces as
		// GlobalTaskSignalInterruptedException with the global message.
		TaskSignal.getGlobalTaskSignal().setSigStop("global");
		try {
			signal.checkInterrupt();
			fail();
		} catch (GlobalTaskSignalInterruptedException e) {
			assertEquals("global", e.getMessage());
		}
		TaskSignal copy = new TaskSignal();
		// copyTo carries the global stop flag and its message into another signal.
		TaskSignal.getGlobalTaskSignal().copyTo(copy);
		assertTrue(copy.isStop());
		assertEquals("global", copy.getMessage());
	}
}
