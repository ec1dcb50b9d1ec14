/*
 * Finds the host's active disk safe and, for each listed disk path, the last recovery point of
 * that disk in the safe. A recovery point that is not finished has its file removed through
 * IncrementalCleaner.purgeIncremental, and then its row is deleted. One QuotaTracker counts the
 * freed bytes against the safe for the whole loop. It is closed in a finally block, even when a
 * purge throws or the task is interrupted.
 */
package com.dalralin.backup.server.task.worker.prune;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

/**
 * The cleanup of a disk-level backup (BackupTask, PartBackupTask): the last recovery point of each disk in the
 * host's active disk safe that did not finish is deleted, its file and its row.
 */
public class DiskBackupWorker extends TaskWorker {
	protected Vector diskPaths;

	public DiskBackupWorker(TaskSignal taskSignal, TaskRun taskRun, Vector diskPaths) {
		super(taskSignal, taskRun);
		this.diskPaths = diskPaths;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		Host host = taskRun.getHost();
		Set set;
		try {
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(host.getActiveSetID(), host);
		} catch (OMNotFoundException e) {
			// A host without an active disk safe has nothing to clean, so the work ends without
			// error.
			return;
		}
		File dir = PartitionFileLayer.getSetDirectory(host, set, set.getStorageDisk(), false);
		QuotaTracker quota = new QuotaTracker(taskSignal, set, true);
		try {
			for (Iterator it = diskPaths.iterator(); it.hasNext();) {
				// Checked once per disk, so an interrupt stops the loop between disks.
				taskSignal.checkInterrupt();
				Incremental last;
				try {
					Disk disk = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK((String) it.next(), host);
					last = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastSetBaseDevice(set, disk);
				} catch (OMNotFoundException e) {
					// A path with no disk row, or a disk with no recovery point in this safe, is
					// skipped.
					continue;
				}
				if (!last.isIncrementalFinished()) {
					// The file goes first and the row after it. A failed file deletion throws
					// before doDelete, so the row stays in place.
					IncrementalCleaner.purgeIncremental(taskSignal, taskRun, set, dir, last, quota);
					PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doDelete(last);
				}
			}
		} finally {
			quota.close();
		}
	}
}
