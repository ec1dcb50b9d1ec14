/*
 * Loads the disk safe first. For each listed device path it then loads the partition, fetches its
 * recovery points, opens the partition's file layer and counts the finished recovery points that
 * have no file. Missing ones are logged one by one and totalled across partitions; any at all ends
 * the run through taskError, and none finishes it OK.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Checks a disk safe: the storage of each partition opens (a dirty one is repaired by Task) and each finished
 * recovery point checked, or only the newest, has its file.
 */
public class VerifyDiskSafeTask extends Task {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(VerifyDiskSafeTask.class.getName());

	public static final String NAME = "Disk Safe Verify";

	protected long setID;
	/**
	 * Empty by default, so with no paths set nothing is checked and the run finishes OK.
	 */
	protected Vector partitionDevicePaths = new Vector();
	/**
	 * False checks every recovery point of each partition; true checks only the last finished one.
	 */
	protected boolean verifyLastIncremental = false;

	public VerifyDiskSafeTask(long setID) {
		this.setID = setID;
	}

	public void setPartitionDevicePaths(Vector partitionDevicePaths) {
		this.partitionDevicePaths = partitionDevicePaths;
	}

	public void setVerifyLastIncremental(boolean verifyLastIncremental) {
		this.verifyLastIncremental = verifyLastIncremental;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		Host host = run.getHost();
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
		int missing = 0;
		for (Iterator it = partitionDevicePaths.iterator(); it.hasNext();) {
			Partition partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient()
					.doGetByPK((String) it.next(), host);
			// Checked per partition after the partition is loaded, so a stop takes effect between
			// partitions, not inside the file checks.
			signal.checkInterrupt();
			List incrementals = new Vector();
			try {
				if (verifyLastIncremental)
					incrementals.add(PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
							.doGetLastFinishedSetBaseDevice(set, partition));
				else
					incrementals = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
							.doGetAllSetBaseDevice(set, partition, 0, Integer.MAX_VALUE);
			} catch (OMNotFoundException e) {
				// A partition without recovery points is skipped before any file layer is opened
				// for it.
				continue;
			}
			PartitionFileLayer layer = FileLayerFactory.getInstance().getFileLayer(host, set, partition, true);
			try {
				for (Iterator inc = incrementals.iterator(); inc.hasNext();) {
					Incremental incremental = (Incremental) inc.next();
					// Recovery points that are not finished are never counted as missing.
					if (incremental.isIncrementalFinished() && !layer.hasIncrementalFile(incremental)) {
						missing++;
						logger.error(new TaskLog4JMsg(run.getTaskRunID(), "Recovery point "
								+ incremental.getIncrementalID() + " of " + partition.getDevicePath() + " has no file"));
					}
				}
			} finally {
				// Released in finally, so the layer is given back even when a file check throws.
				FileLayerFactory.getInstance().releaseFileLayer(layer);
			}
		}
		if (missing > 0)
			taskError(new ServerException(missing + " recovery points have no file"));
		else
			setStateFinishedOK();
		return run;
	}

	protected TaskRun cleanupTask() {
		return run;
	}

	public String toString() {
		return NAME;
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return NAME;
	}

	public String getClassName() {
		return VerifyDiskSafeTask.class.getName();
	}

	public int getTaskType() {
		return TYPE_BACKUP_TASK;
	}

	public boolean needsTaskLock() {
		return true;
	}

	public int[] getRequiredPermissions() {
		return new int[] { 4 };
	}
}
