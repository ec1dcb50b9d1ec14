/*
 * For each partition of the disk safe's host, logs the device path and runs an IncrementalCleaner
 * with this task's signal and run, then marks the run finished. The disk safe is loaded lazily by
 * id. When the host has no partitions, the loop does nothing and the run still finishes OK.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.prune.IncrementalCleaner;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Shrinks a disk safe: the files and rows of its deleted recovery points are removed from every partition
 * (IncrementalCleaner) and their space is given back.
 */
public class ShrinkTask extends Task {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(ShrinkTask.class.getName());

	public static final String NAME = "Disk Safe Shrink";
	public static final int[] REQUIRED_PERMISSIONS = { 4 };

	/**
	 * Kept beside the transient set, so a task that was serialized can reload its disk safe by id.
	 */
	protected long setID;
	protected transient Set set;

	public ShrinkTask(long setID) {
		this.setID = setID;
	}

	/**
	 * Caches the given set, so the first getSet call needs no lookup.
	 */
	public ShrinkTask(Set set) {
		this(set.getSetID());
		this.set = set;
	}

	public long getSetID() {
		return setID;
	}

	/**
	 * Loads the set through the run's host, so run must already be set; the result is cached for
	 * later calls.
	 */
	protected Set getSet() throws ServerException {
		if (set == null)
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, run.getHost());
		return set;
	}

	/** The partitions of the disk safe's host; none when it has none. */
	static Records partitionsOf(Set set) throws OMException {
		try {
			return PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHost(set.getHost(), 0,
					Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			return new Records();
		}
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		Set set = getSet();
		for (Iterator it = partitionsOf(set).iterator(); it.hasNext();) {
			Partition partition = (Partition) it.next();
			// Checked before each partition, so a stop takes effect between partitions; the
			// cleaner is handed the same signal.
			signal.checkInterrupt();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Shrinking " + partition.getDevicePath()));
			new IncrementalCleaner(signal, run, set, partition).doWork();
		}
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
		return ShrinkTask.class.getName();
	}

	public int getTaskType() {
		return TYPE_BACKUP_TASK;
	}

	public boolean needsTaskLock() {
		return true;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
