/*
 * Restores devices from the backup set named by setID, optionally to a different host. executeTask
 * looks up the source device of each RestoreDevices entry and sorts it into one of three maps:
 * disks, MD devices or LVM volume groups. It then runs a restore worker per entry, all disks
 * first, then MD devices, then volume groups. Each worker receives the same set ID and
 * alternate-host settings and a restore type number that keeps increasing across all three groups.
 * Callers may call restoreMD only after executeTask, to learn whether any MD device was restored.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.backup.server.task.worker.DataGroupRestoreWorker;
import com.dalralin.backup.server.task.worker.DiskRestoreWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PartRestoreTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;

	private static Logger logger = org.apache.log4j.Logger
			.getLogger(PartRestoreTask.class.getName());

	/**
	 * Human readable task name
	 */
	public static final String NAME = decode("");

	public static final String DESCRIPTION = decode("");

	/**
	 * Programmatic task type
	 */
	public static final int TYPE = 2;

	public static final int[] REQUIRED_PERMISSIONS = new int[] { 4, 2 };

	/**
	 * Every restore worker receives this set ID unchanged.
	 */
	protected long setID;

	/**
	 * executeTask iterates this list as RestoreDevices, so each element must be a RestoreDevices
	 * or the cast fails.
	 */
	protected Vector devices;

	/**
	 * The constructor sets this to true; it is passed to every worker together with the alternate
	 * host ID and name.
	 */
	private boolean toSameHost;

	/**
	 * When true, getAltHostID returns null instead of a UUID; setAltHostID(null) sets it.
	 */
	private boolean toIPHostName = false;

	/**
	 * The alternate host UUID is kept as its two 64-bit halves, which getAltHostID joins back into
	 * a new UUID on each call.
	 */
	private long altHostIDMost;

	private long altHostIDLeast;

	private String altHostName;

	/**
	 * This is set only once executeTask reaches its end, so an InterruptedException leaves it
	 * false.
	 */
	private transient boolean ranExecuteTask = false;

	/**
	 * Set to true as soon as the MD loop handles its first entry, even if that worker then fails.
	 */
	private transient boolean restoredMD;

	private static final String[] MESSAGES = new String[] { decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode("") };

	public PartRestoreTask(long setID, Vector devices) {
		this.setID = setID;
		this.devices = devices;
		this.toSameHost = true;
	}

	/**
	 * Decodes a string stored XOR-encoded in this class.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 27;
				break;
			case 1:
				key = 38;
				break;
			case 2:
				key = 80;
				break;
			case 3:
				key = 66;
				break;
			default:
				key = 43;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException,
			InterruptedException {
		return run;
	}

	@Override
	protected TaskRun executeTask() throws ServerException,
			InterruptedException {
		/*
		 * Group the devices by type: disks, MD devices and LVM volume groups.
		 */
		Map<Disk, RestoreDevices> allDiskToRestore = new HashMap<Disk, RestoreDevices>();
		Map<Disk, RestoreDevices> allMDToRestore = new HashMap<Disk, RestoreDevices>();
		Map<Disk, RestoreDevices> allVolumeGroupToRestore = new HashMap<Disk, RestoreDevices>();
		updateProgress(0);
		try {
			for (Iterator<RestoreDevices> iter = devices.iterator(); iter
					.hasNext();) {
				RestoreDevices sg = iter.next();
				signal.checkInterrupt();
				try {
					Disk ent = PeerClientFactory.getPeerClientFactory()
							.getDiskPeerClient().doGetByPK(sg.getFromDev(),
									run.getHost());
					// Types are tested in the order MD, LVM, disk; any other type is logged and
					// skipped through continue.
					Map<Disk, RestoreDevices> bucket = null;
					if (ent.isMD()) {
						bucket = allMDToRestore;
					} else if (ent.isLVM()) {
						bucket = allVolumeGroupToRestore;
					} else if (ent.isDisk()) {
						bucket = allDiskToRestore;
					} else {
						logger.warn(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[5]
										+ ent.getDeviceType()
										+ MESSAGES[2]));
						continue;
					}
					// Two entries resolving to an equal Disk are rejected. The ServerException
					// thrown here is not caught by the inner handlers, so it reaches the outer
					// catch and fatalError.
					if (bucket.containsKey(ent)) {
						throw new ServerException(MESSAGES[1] + sg.getFromDev()
										+ MESSAGES[3]);
					}
					bucket.put(ent, sg);
				} catch (OMException e) {
					throw new ServerException(MESSAGES[6]
									+ sg.getFromDev() + MESSAGES[2],
							e);
				} catch (OMNotFoundException e) {
					throw new ServerException(
							MESSAGES[4]
									+ sg.getFromDev()
									+ MESSAGES[0],
							e);
				}
			}
			/*
			 * 
			 * We should now have 3 hash maps, one running for each type.
			 * 
			 * We need to run them by order of type.
			 *  
			 */
			int restoreTypeID = 1;
			for (Iterator<Disk> iter = allDiskToRestore.keySet().iterator(); iter
					.hasNext();) {
				Disk diskEnt = iter.next();
				/* We should have unique entities here. */
				DiskRestoreWorker diskRestore = new DiskRestoreWorker(getSignal(), run, setID,
						diskEnt, restoreTypeID++, allDiskToRestore
								.get(diskEnt));
				// getAltHostID yields null here when the alternate host was cleared with
				// setAltHostID(null).
				diskRestore.setAltHost(this.toSameHost, this.getAltHostID(), this.altHostName);
				diskRestore.doWork();
			}
			for (Iterator<Disk> iter = allMDToRestore.keySet().iterator(); iter
					.hasNext();) {
				Disk ent = iter.next();
				restoredMD = true;
				/* We should have unique entities here. */
				DataGroupRestoreWorker mdRestore = new DataGroupRestoreWorker(getSignal(), run, setID, 
						ent, restoreTypeID++, allMDToRestore
									.get(ent));
				mdRestore.setAltHost(this.toSameHost, this.getAltHostID(), this.altHostName);
				mdRestore.doWork();
			}
			for (Iterator<Disk> iter = allVolumeGroupToRestore.keySet()
					.iterator(); iter.hasNext();) {
				Disk ent = iter.next();
				DataGroupRestoreWorker vgRestore = new DataGroupRestoreWorker(getSignal(), run, setID,
						ent, restoreTypeID++,
						allVolumeGroupToRestore.get(ent));
				vgRestore.setAltHost(this.toSameHost, this.getAltHostID(), this.altHostName);
				vgRestore.doWork();
			}
			if (run.getRunState() != -1)
				setStateFinishedOK();
		} catch (ServerException e) {
			fatalError(e);
		}
		this.ranExecuteTask = true;
		return run;
	}

	public boolean restoreMD() {
		// With assertions enabled, calling this before executeTask has completed throws
		// AssertionError; without them it returns false.
		assert ranExecuteTask;
		return restoredMD;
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
	public String getTaskDescription() {
		return DESCRIPTION;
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
	public String getClassName() {
		return PartRestoreTask.class.getName();
	}

	public UUID getAltHostID() {
		if (toIPHostName)
			return null;
		return new UUID(this.altHostIDMost, this.altHostIDLeast);
	}

	/**
	 * Passing null keeps the previously stored halves but makes getAltHostID return null.
	 */
	public void setAltHostID(UUID altHostID) {
		if (altHostID != null) {
			this.altHostIDMost = altHostID.getMostSignificantBits();
			this.altHostIDLeast = altHostID.getLeastSignificantBits();
			this.toIPHostName = false;
		} else {
			this.toIPHostName = true;
		}
	}

	public String getAltHostName() {
		return altHostName;
	}

	public void setAltHostName(String altHostName) {
		this.altHostName = altHostName;
	}

	public boolean isToSameHost() {
		return toSameHost;
	}

	public void setToSameHost(boolean toSameHost) {
		this.toSameHost = toSameHost;
	}

	/**
	 * This sets the same-host flag, the alternate host ID and the alternate host name in one call.
	 */
	public void setToSameHost(boolean toSameHost, UUID altHostID,
			String altHostName) {
		setToSameHost(toSameHost);
		setAltHostID(altHostID);
		setAltHostName(altHostName);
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
