/*
 * Checks BackupTask.generateFileLists on a single partition. An appender, added before each test
 * and removed after it, captures ERROR-level log events from IncrementalFileListWorker. An
 * anonymous subclass replaces getLastFinishedIncremental so that each test decides whether the
 * partition has a finished recovery point. With one, the worker starts, logs a single error, and
 * the run ends in state -1. Without one, the partition is skipped, nothing is logged, and the run
 * keeps state 2.
 */
package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.IncrementalFileListWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BackupTaskTest {
	private final List<LoggingEvent> workerErrors = new ArrayList<LoggingEvent>();
	/**
	 * Only ERROR and above are collected, so the worker's lower-level logging cannot change the
	 * counts.
	 */
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			if (event.getLevel().isGreaterOrEqual(Level.ERROR))
				workerErrors.add(event);
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	@Before
	public void watchTheFileListWorker() {
		Logger.getLogger(IncrementalFileListWorker.class.getName()).addAppender(appender);
	}

	@After
	public void stopWatching() {
		// Loggers are shared across the JVM, so a leftover appender would go on collecting events
		// in later tests.
		Logger.getLogger(IncrementalFileListWorker.class.getName()).removeAppender(appender);
	}

	/** A backup of /dev/sda1 with the file list asked for; the last finished recovery point is the given one. */
	private static BackupTask backupWithFileList(final Incremental lastFinished) {
		Vector partitions = new Vector();
		partitions.add("/dev/sda1");
		BackupTask task = new BackupTask(new Vector(), partitions) {
			private static final long serialVersionUID = 1L;

			protected Incremental getLastFinishedIncremental(Set bset, String partitionPath) throws OMNotFoundException {
				// Throwing the not-found exception is how this override reports a partition with
				// no finished recovery point.
				if (lastFinished == null)
					throw Peer.getOMNFE();
				return lastFinished;
			}
		};
		task.setGenerateFileList(true);
		task.setPassphrase("secret");
		// The run is built with state 2, which the second test expects to survive unchanged.
		task.setTaskRun(new TaskRun(new Host(null, "backup-host", 0, null), task, "backup", 2, ""));
		task.getSignal();
		return task;
	}

	private static Set diskSafe() {
		return new Set(5L) {
			private static final long serialVersionUID = 1L;
		};
	}

	/** The worker reads its disk safe first, from the database, and stops there (DataEngine's hidden pool URL). */
	@Test
	public void theFileListWorkerRunsOnTheLastFinishedRecoveryPoint() throws Exception {
		// The recovery point is an anonymous subclass built with ID 7 and nothing else.
		BackupTask task = backupWithFileList(new Incremental(7L) {
			private static final long serialVersionUID = 1L;
		});
		task.generateFileLists(diskSafe());
		// One ERROR event together with run state -1 shows that the worker was started and that
		// its failure reached the task run.
		assertEquals(1, workerErrors.size());
		assertEquals(-1, task.getTaskRun().getRunState());
	}

	@Test
	public void aPartitionWithoutAFinishedRecoveryPointGetsNoFileList() throws Exception {
		BackupTask task = backupWithFileList(null);
		task.generateFileLists(diskSafe());
		// No error and an unchanged state 2 show that the partition was skipped before any worker
		// ran.
		assertTrue(workerErrors.isEmpty());
		assertEquals(2, task.getTaskRun().getRunState());
	}
}
