/*
 * Deletes one disk safe of the run's host. It looks the safe up by setID, deletes its directory
 * tree on the storage disk, and only after that succeeds marks it deleted through SetPeer. A
 * failure in the lookup or the deletion throws ServerException and leaves the safe not marked
 * deleted.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.SetPeer;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.ServerException;

import java.io.File;

/**
 * Deletes a disk safe of the run's host: its directory on the storage disk is removed and the disk safe
 * is marked deleted.
 */
public class DeleteSafeSetTask extends DeleteTask {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "Delete Disk Safe";
	public static final int[] REQUIRED_PERMISSIONS = new int[] { 4 };

	private long setID;

	public DeleteSafeSetTask(long setID) {
		this.setID = setID;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		Host host = run.getHost();
		Set set;
		try {
			set = SetPeer.doGetByPKIncludeDeleted(setID, host);
		} catch (OMNotFoundException e) {
			throw new ServerException("Disk safe " + setID + " of " + host.getHostName() + " was not found", e);
		}
		// Checked after the lookup and before any file is touched, so an interrupt here changes
		// nothing.
		signal.checkInterrupt();
		File dir = PartitionFileLayer.getSetDirectory(host, set, set.getStorageDisk(), false);
		// The directory is removed before the database flag is set, so a failed delete leaves the
		// safe unmarked.
		if (!deleteTree(dir)) {
			throw new ServerException("Could not delete " + dir);
		}
		SetPeer.doSetSetIsDeleted(setID, host.getHostID(), true);
		setStateFinishedOK();
		return run;
	}

	/**
	 * Deletes depth first and ignores the children's results; the answer depends only on the top
	 * path. Example: for dir/a and dir/b/c it deletes c, b and a, then dir. If c cannot be
	 * deleted, b and dir remain and false is returned. A path that does not exist returns true.
	 */
	private static boolean deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteTree(children[i]);
			}
		}
		return file.delete() || !file.exists();
	}

	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public String toString() {
		return NAME + " " + setID;
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return NAME + " " + setID;
	}

	public String getClassName() {
		return getClass().getName();
	}

	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	public boolean needsTaskLock() {
		return true;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
