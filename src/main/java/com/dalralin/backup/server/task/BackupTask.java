/*
 * Runs a backup of one host's active set and a separate cleanup pass. executeTask opens a new
 * incremental group and backs up disks through a secondary PartBackupTask and partitions through a
 * worker, both using that group. It then optionally builds file lists, enforces the incremental
 * limit, shrinks and verifies, and sets the final run state. cleanupTask runs a disk worker and
 * then a partition worker. Both paths take their device lists from the given vectors, or reload
 * them from the host's enabled devices when backupAllActiveDevices is set. The seed check behind
 * getTaskType is cached in two flags that init clears.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.backup.server.task.worker.IncrementalFileListWorker;
import com.dalralin.backup.server.task.worker.PartitionBackupWorker2;
import com.dalralin.backup.server.task.worker.backup.PartitionBackupWorkerAlt;
import com.dalralin.backup.server.task.worker.backup.PartitionBackupWorker;
import com.dalralin.backup.server.task.worker.prune.DiskBackupWorker;
import com.dalralin.backup.server.task.worker.prune.PartitionPruneWorker;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Executes a Backup
 * 
 */
public class BackupTask extends Task implements Serializable {

	@Override
	public void init() {
		super.init();

		hasCheckedAllHaveSeed = false;
		allHaveSeed = false;
		if (maxIncrementals <= 0) {
			maxIncrementals = -1;
		}
	}

	/**
	 * Null path vectors become empty ones, so later code can iterate them without null checks.
	 * maxIncrementals starts at -1, the same value init stores for any non-positive limit.
	 */
	public BackupTask(Vector diskDevicePaths, Vector partitionDevicePaths) {
		this.partitionDevicePaths = partitionDevicePaths;
		if (this.partitionDevicePaths == null) {
			this.partitionDevicePaths = new Vector();
		}

		this.diskDevicePaths = diskDevicePaths;
		if (this.diskDevicePaths == null) {
			this.diskDevicePaths = new Vector();
		}

		generateFileList = false;
		runVerify = false;
		backupAllActiveDevices = false;
		maxIncrementals = -1;
	}

	private static final long serialVersionUID = 1L;

	static private Logger logger = Logger.getLogger(BackupTask.class.getName());

	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append(NAME);
		return sb.toString();
	}

	public String getTaskName() {
		return NAME;
	}
	
	public String getTaskDescription() {
		return DESCRIPTION;
	}
	
	public void setProgressFinished() {
		// After the base bookkeeping, copies the run's end time, state and ID onto the host
		// record. Any Throwable is only logged, so finishing never fails because this update
		// failed.
		super.setProgressFinished();
		try {
			PeerClientFactory.getPeerClientFactory().
			getHostPeerClient().doUpdateLastBackupTaskFields(this.run.getHostID(),
					this.run.getTimeEnded(), this.run.getRunState(), this.run.getTaskRunID());
		} catch (Throwable t) {
			logger.error(encodedStrings[36], t);
		}
	}

	public int getTaskType() {
		// Returns 1 when every listed partition already has a finished base, 4 when any lacks one,
		// and -1 when the check throws. For example, with two partitions where one has no finished
		// base in the active set, allHaveSeed is false and the result is 4.
		int codetype = 4;
		try {
			if (allHaveSeed()) {
				codetype = 1;
			}
		} catch (ServerException ae) {
			String msg = ae.getMessage();
			if (msg == null) {
				msg = "";
			}
			logger.fatal(new TaskLog4JMsg(taskRunID, encodedStrings[38] + msg), ae);
			logger.fatal(ae);
			codetype = -1;
		}
		if (logger.isDebugEnabled()) {
			logger.warn(new TaskLog4JMsg(taskRunID, encodedStrings[37] + codetype));
		}
		return codetype;
	}

	protected boolean allHaveSeed() throws ServerException {
		// Computed once and cached until init. If run is null the exception leaves
		// hasCheckedAllHaveSeed false, so a later call tries again.
		if (!hasCheckedAllHaveSeed) {
			allHaveSeed = true;
			if (run == null) {
				throw new ServerException(encodedStrings[0]);
			}
			Partition p = null;
			Host h = run.getHost();
			// May replace partitionDevicePaths with the host's enabled partitions, so the check
			// covers the same list the backup will use.
			loadPartitionDevicePaths();
			Iterator piter = partitionDevicePaths.iterator();

			while (piter.hasNext()) {
				String partpath = (String) piter.next();
				try {
					// A partition path with no record is only warned about and leaves the result
					// unchanged; an empty list therefore yields true.
					p = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partpath, h);
					try {
						PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetBaseDevice(h.getActiveSet(), p);
					} catch (OMNotFoundException onfe) {
						// No finished base device for this partition in the active set makes the
						// whole result false, but the loop still visits the remaining paths.
						allHaveSeed = false;
					}
				} catch (OMNotFoundException e) {
					logger.warn(encodedStrings[1] + partpath + encodedStrings[2]);
				}
			}
			hasCheckedAllHaveSeed = true;
		}
		return allHaveSeed;
	}

	protected void loadPartitionDevicePaths() throws ServerException {

		// Only in all-devices mode is the list replaced, by every enabled partition path of the
		// host fetched over the range 0 to Integer.MAX_VALUE; otherwise the caller's list is kept.
		if (backupAllActiveDevices) {
			try {
				partitionDevicePaths = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetPathsByHostEnabled(run.getHost(), 0, Integer.MAX_VALUE);
			} catch (OMException oe) {
				throw new ServerException(encodedStrings[24], oe);
			}
		}
		if (partitionDevicePaths == null) {
			partitionDevicePaths = new Vector();
		}
	}

	protected void loadDiskDevicePaths() throws ServerException {
		// Same rule as loadPartitionDevicePaths, applied to disk paths.
		if (backupAllActiveDevices) {
			try {
				diskDevicePaths = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetPathsByHostEnabled(run.getHost(), 0, Integer.MAX_VALUE);
			} catch (OMException oe) {
				throw new ServerException(encodedStrings[39], oe);
			}
		}
		if (diskDevicePaths == null) {
			diskDevicePaths = new Vector();
		}
	}

	public boolean needsTaskLock() {
		return true;
	}

	public String getClassName() {
		return BackupTask.class.getName();
	}

	public Vector getPartitionDevicePaths() {
		return partitionDevicePaths;
	}

	public void setPartitionDevicePaths(Vector partitionDevicePaths) {
		// A null argument becomes an empty vector, keeping the field non-null.
		if (partitionDevicePaths == null) {
			partitionDevicePaths = new Vector();
		}
		this.partitionDevicePaths = partitionDevicePaths;
	}

	public boolean isBackupAllActiveDevices() {
		return backupAllActiveDevices;
	}

	public void setBackupAllActiveDevices(boolean backupAllPartitions) {
		this.backupAllActiveDevices = backupAllPartitions;
	}

	protected TaskRun cleanupTask() throws DirtyException, ServerException, InterruptedException {
		// Disk phase first, then partition phase, with an interrupt check before each. A
		// ServerException in the disk phase sets the error state and returns at once, so the
		// partition phase is skipped.
		TaskWorker tw = null;
		if (logger.isDebugEnabled()) {
			logger.debug(encodedStrings[32]);
		}
		updateProgress(-99);
		signal.checkInterrupt();
		try {
			loadDiskDevicePaths();
			tw = new DiskBackupWorker(getSignal(), run, diskDevicePaths);
			tw.doWork();
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[33]));
		} catch (ServerException se) {
			logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), encodedStrings[35] + se.getMessage()));
			if (logger.isDebugEnabled()) {
				logger.debug(encodedStrings[35], se);
			}
			setStateError();
			return run;
		}
		signal.checkInterrupt();
		try {
			loadPartitionDevicePaths();
			// Only the presence of the system property named by encodedStrings[6] matters; its
			// value is ignored.
			if (System.getProperties().getProperty(encodedStrings[6]) != null) {
				tw = new PartitionBackupWorkerAlt(getSignal(), run, partitionDevicePaths);
			} else {
				tw = new PartitionPruneWorker(getSignal(), run, partitionDevicePaths);
			}
			tw.doWork();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), encodedStrings[34]));
		} catch (DirtyException de) {
			logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), encodedStrings[31] + de.getMessage()));
			logger.error(encodedStrings[31], de);
			setStateError();
			throw de;
		} catch (ServerException se) {
			logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), encodedStrings[31] + se.getMessage()));
			logger.error(encodedStrings[31], se);
			setStateError();
		}
		return run;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		// Requires the host's init to be done. The new incremental group is started before the
		// encryption check, so a set with unfinished encryption init fails after the group was
		// opened.
		Host h = null;
		Set bset = null;
		IncrementalGroup ig = null;
		TaskWorker tw = null;
		h = this.run.getHost();
		if (!h.isHostInitDone()) {
			throw new ServerException(encodedStrings[23]);
		}
		try {
			bset = this.run.getHost().getActiveSet();
			try {
				ig = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().startNewIncrementalGroup(bset);
			} catch (OMException e) {
				throw new ServerException(encodedStrings[17], e);
			}
			if (bset.isUsingEncryption() && !bset.isEncryptInitDoneFinished()) {
				throw new ServerException(encodedStrings[13]);
			}

		} catch (OMException e) {
			throw new ServerException(encodedStrings[10], e);
		} catch (OMNotFoundException e) {
			throw new ServerException(encodedStrings[4], e);
		}
		PartBackupTask pt = null;
		Task t = null;
		updateProgress(0);
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[5]));
		getSignal().checkInterrupt();
		loadDiskDevicePaths();
		loadPartitionDevicePaths();
		if (diskDevicePaths == null || diskDevicePaths.isEmpty()) {
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[9]));
		} else {
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[19]));
			// The disk backup runs as a secondary task and shares the incremental group ig with
			// the partition backup below.
			pt = new PartBackupTask(diskDevicePaths, ig);
			runSecondaryTask(this.run.getHost(), pt);
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[11]));
		}
		if (partitionDevicePaths == null || partitionDevicePaths.isEmpty()) {
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[3]));
		} else {
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[16]));
			// The same system property as in cleanupTask picks between the two partition backup
			// workers.
			if (System.getProperties().getProperty(encodedStrings[6]) != null) {
				tw = new PartitionBackupWorker(getSignal(), run, partitionDevicePaths, ig);
			} else {
				tw = new PartitionBackupWorker2(getSignal(), run, partitionDevicePaths, ig);
			}
			getSignal().checkInterrupt();
			try {
				tw.doWork();
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[20]));
			} catch (DirtyException de) {
				taskError(de);
				throw de;
			} catch (ServerException se) {
				taskError(se);
			}
			// File lists are built only inside the partition branch and only when the run state is
			// not -1, so a run with no partition paths builds none.
			if (generateFileList && this.run.getRunState() != -1) {
				generateFileLists(bset);
			}

		}
		getSignal().checkInterrupt();
		// A run state of -1 skips the incremental limit, shrink, verify and the final state
		// setting; only the closing log line follows.
		if (this.run.getRunState() != -1) {
			// The limit task runs only when EnforceMaxIncrementalsTask does not treat
			// maxIncrementals as unlimited.
			if (!isUnlimitedIncrementals()) {
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[12]));
				t = new EnforceMaxIncrementalsTask(this.run.getHost().getActiveSet(), maxIncrementals);
				runSecondaryTask(this.run.getHost(), t);
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[7]));
			} else {
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[8]));
			}

			getSignal().checkInterrupt();

			if (isRunDefrag()) {
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[21]));
				t = new ShrinkTask(this.run.getHost().getActiveSet());
				runSecondaryTask(this.run.getHost(), t);
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[18]));
			}

			getSignal().checkInterrupt();
			if (runVerify) {
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[22]));
				// Verification is limited to this task's partition paths and to the last
				// incremental of the active set.
				VerifyDiskSafeTask vt = new VerifyDiskSafeTask(this.run.getHost().getActiveSet().getSetID());
				vt.setPartitionDevicePaths(partitionDevicePaths);
				vt.setVerifyLastIncremental(true);
				runSecondaryTask(this.run.getHost(), vt);
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[14]));
			}

			// Tests bit 0x10 of the run state: a state of 0x12 has it set and ends in error, while
			// 0x02 ends finished OK.
			if ((this.run.getRunState() & 0x10) > 0) {
				setStateError();
			} else {
				setStateFinishedOK();
			}

		}
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), encodedStrings[15]));
		return this.run;
	}

	/** Builds the file list of the last finished recovery point of each partition that was backed up. */
	protected void generateFileLists(Set bset) throws ServerException, InterruptedException {
		// Each partition is handled on its own; a lookup failure for one path does not stop the
		// others.
		for (Iterator it = partitionDevicePaths.iterator(); it.hasNext();) {
			String partitionPath = (String) it.next();
			Incremental incremental;
			try {
				incremental = getLastFinishedIncremental(bset, partitionPath);
			} catch (OMNotFoundException e) {
				logger.warn(new TaskLog4JMsg(run.getTaskRunID(), "No finished recovery point of " + partitionPath + " to list"));
				continue;
			} catch (OMException e) {
				// Any other lookup failure is recorded on the task, and the loop moves to the next
				// path.
				taskError(new ServerException("Cannot find the recovery point of " + partitionPath, e));
				continue;
			}
			getSignal().checkInterrupt();
			// The passphrase is passed as set through setPassphrase and stays null if it was never
			// set.
			TaskWorker tw = new IncrementalFileListWorker(getSignal(), run, incremental.getIncrementalID(), bset.getSetID(),
					partitionPath, passphrase);
			try {
				tw.doWork();
			} catch (DirtyException de) {
				taskError(de);
				// A DirtyException stops the whole loop; a ServerException only records an error
				// for this partition.
				throw de;
			} catch (ServerException se) {
				taskError(se);
			}
		}
	}

	protected Incremental getLastFinishedIncremental(Set bset, String partitionPath) throws OMException, OMNotFoundException {
		// The partition is looked up by path on the run's host, and an OMNotFoundException from
		// either lookup reaches the caller.
		Partition p = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionPath, run.getHost());
		return PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetPartition(bset, p);
	}

	static final public String NAME;
	static final public String DESCRIPTION;

	/**
	 * getRequiredPermissions returns this same array instance.
	 */
	static final public int[] REQUIRED_PERMISSIONS = { 4, 8 };

	protected Vector partitionDevicePaths;
	protected Vector diskDevicePaths;

	protected boolean backupAllActiveDevices;
	protected boolean generateFileList;
	protected String passphrase;
	/**
	 * When true, executeTask runs a VerifyDiskSafeTask after the defrag step.
	 */
	protected boolean runVerify = false;
	/**
	 * Stored inverted: the false default means isRunDefrag returns true, so shrink runs unless it
	 * is switched off.
	 */
	protected boolean skipDefrag = false;
	/**
	 * -1 is the normalized value for any non-positive limit, and isUnlimitedIncrementals decides
	 * what it means.
	 */
	protected int maxIncrementals;

	/**
	 * Cache for allHaveSeed; the result in allHaveSeed is valid only while hasCheckedAllHaveSeed
	 * is true.
	 */
	protected boolean hasCheckedAllHaveSeed = false;
	protected boolean allHaveSeed = false;

	/**
	 * Holds 40 message strings, indexes 0 to 39, filled in the static block.
	 */
	private static final String[] encodedStrings;

	// Builds the string table: NAME, DESCRIPTION, then the 40 message strings,
	// each unscrambled with a repeating five-value XOR key.
	static {
		String[] sources = {
				"", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[sources.length];
		String st;
		char[] ca;
		int k, d;

		for (int i = 0; i < sources.length; i++) {
			ca = sources[i].toCharArray();
			for (k = 0; k < ca.length; k++) {
				switch (k % 5) {
				case 0:
					d = 44;
					break;
				case 1:
					d = 123;
					break;
				case 2:
					d = 97;
					break;
				case 3:
					d = 91;
					break;
				default:
					d = 5;
					break;
				}
				ca[k] = (char) (ca[k] ^ d);
			}
			st = new String(ca);
			// Interning makes each string share one instance with any equal interned string.
			decoded[i] = st.intern();
		}

		NAME = decoded[0];
		DESCRIPTION = decoded[1];
		encodedStrings = new String[40];
		// Skips the first two decoded entries, so encodedStrings[k] equals decoded[k + 2].
		System.arraycopy(decoded, 2, encodedStrings, 0, encodedStrings.length);
	}

	public Object clone() throws CloneNotSupportedException {
		// Adds no copying of its own; the path vectors are handled only by the superclass clone.
		return super.clone();
	}

	public boolean isGenerateFileList() {
		return generateFileList;
	}

	public void setGenerateFileList(boolean generateFileList) {
		this.generateFileList = generateFileList;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public boolean isRunVerify() {
		return runVerify;
	}

	public void setRunVerify(boolean runVerify) {
		this.runVerify = runVerify;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	public Vector getDiskDevicePaths() {
		return diskDevicePaths;
	}

	public void setDiskDevicePaths(Vector diskDevicePaths) {
		if (diskDevicePaths == null) {
			diskDevicePaths = new Vector();
		}
		this.diskDevicePaths = diskDevicePaths;
	}

	public int getMaxIncrementals() {
		return maxIncrementals;
	}

	public void setMaxIncrementals(int maxIncrementals) {
		this.maxIncrementals = maxIncrementals;
	}

	public boolean isUnlimitedIncrementals() {
		// Delegates the meaning of the stored limit to EnforceMaxIncrementalsTask.
		return EnforceMaxIncrementalsTask.isUnlimitedIncrementals(this.maxIncrementals);
	}

	public boolean isRunDefrag() {
		return !skipDefrag;
	}

	public void setRunDefrag(boolean runDefrag) {
		// Stores the inverse, so setRunDefrag(false) sets skipDefrag to true.
		skipDefrag = !runDefrag;
	}

	public Map toMapForApi() {
		// Limit and flags are boxed values. The path lists are copied into new arrays when this is
		// called, so later changes to the vectors do not show in the map.
		Map result = new HashMap();
		result.put(encodedStrings[28], new Integer(getMaxIncrementals()));
		result.put(encodedStrings[27], new Boolean(isRunVerify()));
		result.put(encodedStrings[30], new Boolean(isRunDefrag()));
		result.put(encodedStrings[29], new Boolean(isBackupAllActiveDevices()));
		result.put(encodedStrings[25], getDiskDevicePaths().toArray());
		result.put(encodedStrings[26], getPartitionDevicePaths().toArray());
		return result;
	}

}
