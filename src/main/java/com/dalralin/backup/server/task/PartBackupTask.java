/*
 * Backs up a list of devices on the run's host, choosing a worker for each device by its type.
 * executeTask looks up each device ID through the disk peer client and runs a
 * DataGroupBackupWorker for MD or LVM devices or a PartitionTableBackupWorker for partition-table
 * devices. Both workers share the task's incrementalGroup. cleanupTask then runs a single
 * DiskBackupWorker over the whole device list. Labels and log texts come from strings that the
 * private decode method turns back into readable text when the class loads.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.backup.server.task.worker.prune.DiskBackupWorker;
import com.dalralin.backup.server.task.worker.PartitionTableBackupWorker;
import com.dalralin.backup.server.task.worker.DataGroupBackupWorker;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PartBackupTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;

	private static Logger logger = org.apache.log4j.Logger
			.getLogger(PartBackupTask.class.getName());

	/**
	 * Human readable task name
	 */
	public static final String NAME = decode("");

	public static final String DESCRIPTION = decode("");

	/**
	 * Programmatic task type
	 */
	public static final int TYPE = 1;

	/**
	 * getRequiredPermissions returns this same array instance, so a caller that changes an element
	 * changes it for every later caller.
	 */
	public static final int[] REQUIRED_PERMISSIONS = new int[] { 4, 8 };

	/**
	 * executeTask casts each element to String as a device ID, so any other element type fails
	 * with ClassCastException; cleanupTask passes the whole list unchanged.
	 */
	protected Vector devices;

	/**
	 * Being transient, this is null in a deserialized copy, and executeTask hands it as is to each
	 * worker.
	 */
	protected transient IncrementalGroup incrementalGroup;

	private static final String[] MESSAGES = new String[] { decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode("") };

	/**
	 * Both arguments are kept by reference, so later changes to the caller's Vector are seen by
	 * the task.
	 */
	public PartBackupTask(Vector devices, IncrementalGroup ig) {
		this.devices = devices;
		this.incrementalGroup = ig;
	}

	/**
	 * Decodes a string stored XOR-encoded in this class.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys picked by its position modulo 5. For
		// example, index 7 gives 7 % 5 = 2 and key 104. XOR is its own inverse, so encoding uses
		// the same routine.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 102;
				break;
			case 1:
				key = 48;
				break;
			case 2:
				key = 104;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 24;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		if (logger.isDebugEnabled())
			logger.debug(MESSAGES[0]);
		updateProgress(-99);
		signal.checkInterrupt();
		// One worker handles every device in the list, unlike executeTask, which builds one worker
		// per device.
		DiskBackupWorker diskWorker = new DiskBackupWorker(getSignal(), run,
				this.devices);
		try {
			diskWorker.doWork();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[1]));
		} catch (ServerException e) {
			logger.fatal(new TaskLog4JMsg(run.getTaskRunID(),
					MESSAGES[2]
							+ e.getMessage()));
			if (logger.isDebugEnabled())
				logger.debug(MESSAGES[2], e);
			setStateError();
			return run;
		}
		signal.checkInterrupt();
		return run;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		String deviceID;
		// The interrupt check runs before each device lookup, so an interrupt stops the loop
		// between devices.
		for (Iterator iter = devices.iterator(); iter.hasNext();) {
			deviceID = (String) iter.next();
			signal.checkInterrupt();
			try {
				Disk partRun = PeerClientFactory.getPeerClientFactory()
						.getDiskPeerClient().doGetByPK(deviceID,
								run.getHost());
				TaskWorker worker = null;
				// MD and LVM are tested before partition-table type, so a device reporting both
				// goes to the data group worker. A device matching neither gets no worker and is
				// skipped without a log entry.
				if (partRun.isMD() || partRun.isLVM()) {
					worker = new DataGroupBackupWorker(getSignal(),
							run, partRun, incrementalGroup);
				} else if (partRun.isPartTableType()) {
					worker = new PartitionTableBackupWorker(getSignal(),
							run, partRun, incrementalGroup);
				}
				if (worker != null) {
					try {
						worker.doWork();
					} catch (ServerException e) {
						fatalError(e);
					}
				}
			} catch (OMException e) {
				throw new ServerException(MESSAGES[6]
								+ deviceID + MESSAGES[5],
						e);
			} catch (OMNotFoundException e) {
				logger.warn(new TaskLog4JMsg(run.getTaskRunID(), 
						MESSAGES[3] + deviceID
								+ MESSAGES[4]
								+ MESSAGES[5]));
			}
		}
		// The finished state is not set when the run state is -1, so an error state set during the
		// loop is kept.
		if (run.getRunState() != -1)
			setStateFinishedOK();
		return run;
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append(NAME);
		return str.toString();
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public int getTaskType() {
		return TYPE;
	}

	@Override
	public boolean needsTaskLock() {
		return true;
	}

	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getClassName()
	{
		return PartBackupTask.class.getName();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
	
}
