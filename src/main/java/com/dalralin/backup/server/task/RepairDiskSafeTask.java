/*
 * Repairs the partition state of a backup set, optionally for one device, by running a single
 * SetPartitionWorker. executeTask builds the worker, reports progress, checks for an interrupt and
 * runs it. A worker failure goes to fatalError, and the run is marked finished unless its state is
 * -1. cleanupTask does no work and returns null.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.SetPartitionWorker;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;

public class RepairDiskSafeTask extends Task {
	private static final long serialVersionUID = 1L;
	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger(RepairDiskSafeTask.class.getName());

	public static final String NAME = decode("");
	public static final String DESCRIPTION = decode("");

	public static final int[] REQUIRED_PERMISSIONS = new int[] { 4, 8 };

	private long setID;

	/**
	 * When the one-argument constructor is used, this is null and is passed to the worker as null.
	 */
	private String deviceID;

	public RepairDiskSafeTask(long setID) {
		this.setID = setID;
	}

	public RepairDiskSafeTask(long setID, String deviceID) {
		this.setID = setID;
		this.deviceID = deviceID;
	}

	/**
	 * Decodes a string stored XOR-encoded in this class.
	 */
	private static String decode(String encoded) {
		// Uses the same position-modulo-5 XOR scheme as the other tasks, with its own five keys.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 72;
				break;
			case 1:
				key = 72;
				break;
			case 2:
				key = 120;
				break;
			case 3:
				key = 70;
				break;
			default:
				key = 81;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public long getSetID() {
		return setID;
	}

	@Override
	public String getClassName() {
		return getClass().getName();
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		// This returns null rather than the run, unlike the other tasks' cleanup.
		return null;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		// The worker is created before the interrupt check, so it exists even when the task is
		// interrupted before doing any work.
		TaskWorker worker = new SetPartitionWorker(getSignal(), run, setID,
				deviceID);
		updateProgress(-99);
		signal.checkInterrupt();
		try {
			worker.doWork();
		} catch (ServerException e) {
			// The failure is handed to fatalError instead of being rethrown, so execution goes on
			// to the state check below.
			fatalError(e);
		}
		if (run.getRunState() != -1)
			setStateFinishedOK();
		return run;
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getTaskName() {
		return DESCRIPTION;
	}

	@Override
	public int getTaskType() {
		return 0;
	}

	@Override
	public boolean needsTaskLock() {
		return true;
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append(DESCRIPTION);
		return str.toString();
	}

}
