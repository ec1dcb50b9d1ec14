/*
 * Deletes the recovery points of one partition in one disk safe whose flags carry the DELETED bit.
 * doWork reads all of them and, for each flagged one, removes its file through purgeIncremental
 * and then deletes its row. The static helpers take the caller's QuotaTracker and leave closing it
 * to the caller; doWork closes its own tracker in a finally block. purgeIncremental removes only
 * the file. cleanMysqlIncremental also deletes the MySQL dump's row.
 */
package com.dalralin.backup.server.task.worker.prune;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.io.File;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Removes the recovery points of a partition that are marked deleted: their file in the set directory, and
 * their row.
 */
public class IncrementalCleaner extends TaskWorker {
	private static Logger log = Logger.getLogger(IncrementalCleaner.class.getName());

	/** Flag bit of a recovery point that was deleted but whose files may remain. */
	private static final int DELETED = 8;

	public static boolean flowFlag;

	private final Set set;
	private final Partition partition;

	public IncrementalCleaner(TaskSignal taskSignal, TaskRun taskRun, Set set, Partition partition) {
		super(taskSignal, taskRun);
		this.set = set;
		this.partition = partition;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		Records incrementals;
		try {
			// Offset 0 and a count of Integer.MAX_VALUE read every recovery point in one call
			// rather than one page.
			incrementals = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
					.doGetAllSetBaseDevice(set, partition, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			// A partition without recovery points leaves nothing to clean.
			return;
		}
		QuotaTracker quota = new QuotaTracker(taskSignal, set, true);
		try {
			File dir = PartitionFileLayer.getSetDirectory(set.getHost(), set, set.getStorageDisk(), false);
			for (Iterator itr = incrementals.iterator(); itr.hasNext();) {
				Incremental incremental = (Incremental) itr.next();
				// Checked before each recovery point, so an interrupt falls between two recovery
				// points and never between a file and its row.
				taskSignal.checkInterrupt();
				// Example: flags 9 have bit 8 set, so that recovery point is purged; flags 7 leave
				// it clear, so that one is kept.
				if ((incremental.getFlags() & DELETED) != 0) {
					purgeIncremental(taskSignal, taskRun, set, dir, incremental, quota);
					PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doDelete(incremental);
				}
			}
		} finally {
			quota.close();
		}
	}

	/** Deletes the recovery point's file from the set directory and frees its bytes. */
	public static void purgeIncremental(TaskSignal taskSignal, TaskRun taskRun, Set set, File dir, Incremental incremental,
			QuotaTracker quota) throws ServerException {
		File file = new File(dir, incremental.getFileName());
		// A missing file counts as already removed: no bytes are freed and nothing is logged, and
		// both callers still delete the row.
		if (!file.exists()) {
			return;
		}
		// Read before the delete, since a file that no longer exists reports length 0; this way
		// the quota frees the real size.
		long length = file.length();
		if (!file.delete()) {
			throw new ServerException("Cannot delete " + file.getAbsolutePath());
		}
		quota.freeBytes(length);
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), "Deleted " + file.getAbsolutePath()).toString());
	}

	/** Deletes a MySQL dump of a recovery point: its file in the set directory, its bytes and its row. */
	public static void cleanMysqlIncremental(TaskSignal taskSignal, TaskRun taskRun, Set set, File dir,
			MYSQLIncremental mysqlIncremental, QuotaTracker quota) throws ServerException {
		File file = new File(dir, mysqlIncremental.getFileName());
		// Unlike purgeIncremental, a missing file does not end the call, and the row is deleted
		// anyway. A failed file deletion still throws before the row is touched.
		if (file.exists()) {
			long length = file.length();
			if (!file.delete()) {
				throw new ServerException("Cannot delete " + file.getAbsolutePath());
			}
			quota.freeBytes(length);
		}
		PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(mysqlIncremental);
	}
}
