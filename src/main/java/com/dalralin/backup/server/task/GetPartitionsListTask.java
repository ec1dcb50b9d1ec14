/*
 * Brings a host's stored disk and partition records in line with the devices a
 * GetPartitionsListWorker reports. executeTask runs the worker, checking the task signal for
 * interruption before and after, then hands it to processWorkerResult. That method loads every
 * known disk and partition of the host, strikes each reported path from that list, and creates or
 * updates the matching record. Records left unreported are deleted unless they have backups in
 * some set. Log and error texts come from the messages table built once in the static block.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.GetPartitionsListData;
import com.dalralin.backup.server.task.worker.GetPartitionsListWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.io.Serializable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Reports no need for a task lock and exposes a shared REQUIRED_PERMISSIONS array.
 */
public class GetPartitionsListTask extends Task implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private static Logger logger;
	
	public static final String NAME;
	public static final String DESCRIPTION;
	
	public static final int TYPE = 0;
	
	public static final int[] REQUIRED_PERMISSIONS;
	
	/**
	 * Paths handed to the worker; never null after construction, because the constructor turns
	 * null into an empty Vector.
	 */
	protected Vector diskDevicePaths;
	
	/**
	 * When non-null, passed to the worker through setAltHostName before doWork; null keeps the
	 * worker's own host name.
	 */
	protected String altHostname;
	
	// Error codes and sentences
	private static final String[] messages;
	
	static {
		NAME = decode("");
		DESCRIPTION = decode("");
		// Entries are read by position throughout the class, so reordering this array changes
		// which text each log or exception carries.
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		messages = decoded;
		logger = Logger.getLogger(GetPartitionsListTask.class.getName());
		REQUIRED_PERMISSIONS = new int[] { 0 };
	}
	
	// Strings are stored XOR-encoded; the key repeats every five characters.
	private static String decode(String encoded) {
		// The key is picked by index modulo 5, so index 7 uses the third key and index 10 starts
		// over at the first. Because XOR undoes itself, the same routine also produces the encoded
		// form.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 115;
					break;
				case 1:
					key = 49;
					break;
				case 2:
					key = 4;
					break;
				case 3:
					key = 93;
					break;
				default:
					key = 20;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
	
	public GetPartitionsListTask() {
		// Delegates so that a task built without arguments gets an empty path list.
		this(null);
	}
	
	public GetPartitionsListTask(final Vector diskDevicePaths) {
		this.diskDevicePaths = diskDevicePaths;
		if (this.diskDevicePaths == null) {
			this.diskDevicePaths = new Vector();
		}
	}
	
	/**
	 * A ServerException from the worker other than DirtyException is recorded with taskError and
	 * returns the run at once. This skips result processing and the finished-OK step.
	 */
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		try {
			GetPartitionsListWorker worker = new GetPartitionsListWorker(getSignal(), run, run
					.getHost(), diskDevicePaths);
			if (this.altHostname != null) {
				worker.setAltHostName(this.altHostname);
			}
			// A cancellation signalled before the work starts stops the task before doWork runs.
			getSignal().checkInterrupt();
			try {
				worker.doWork();
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), messages[4]));
			} catch (DirtyException ex) {
				taskError(ex);
				throw ex;
			} catch (ServerException ex) {
				taskError(ex);
				return run;
			}
			// A cancellation raised while the worker ran stops the task before any record is
			// changed.
			getSignal().checkInterrupt();
			processWorkerResult(worker);
		} catch (ServerException ex) {
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), ex.getMessage()));
			logger.error(messages[2], ex);
			setStateError();
		}
		// A run state of -1 is left as it is; any other state is marked finished OK.
		if (run.getRunState() != -1) {
			setStateFinishedOK();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), messages[3]));
		}
		return run;
	}
	
	/**
	 * Nothing to release; the run is returned unchanged.
	 */
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(NAME);
		return buf.toString();
	}
	
	public String getTaskName() {
		return NAME;
	}
	
	public String getTaskDescription() {
		return DESCRIPTION;
	}
	
	public String getClassName() {
		return GetPartitionsListTask.class.getName();
	}
	
	public int getTaskType() {
		return TYPE;
	}
	
	public boolean needsTaskLock() {
		return false;
	}
	
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
	
	public String getAltHostname() {
		return altHostname;
	}
	
	public void setAltHostname(String altHostname) {
		this.altHostname = altHostname;
	}
	
	/**
	 * Both queries span the full range from 0 to Integer.MAX_VALUE. OMNotFoundException counts as
	 * no devices, so the result holds the disks, then the partitions, and is empty when the host
	 * has neither.
	 */
	protected Records getDeviceList(final Host host) throws ServerException {
		Records diskList = null;
		Records partList = null;
		Records result = new Records();
		try {
			diskList = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(host,
					0, Integer.MAX_VALUE);
		} catch (OMNotFoundException ex) {
			// no disks known for this host
		}
		try {
			partList = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHost(host,
					0, Integer.MAX_VALUE);
		} catch (OMNotFoundException ex) {
			// no partitions known for this host
		}
		if (diskList != null) {
			result.addAll(diskList);
		}
		if (partList != null) {
			result.addAll(partList);
		}
		return result;
	}
	
	/**
	 * After the loop, deviceList holds only the stored devices the worker did not report. A
	 * skipped type-0 device is still struck from the list first, so its stored record is not
	 * deleted.
	 */
	protected void processWorkerResult(GetPartitionsListWorker worker) throws ServerException {
		Host host = worker.getHost();
		Records deviceList = getDeviceList(host);
		for (GetPartitionsListData devData : (Vector<GetPartitionsListData>) worker.getDevices()) {
			removeFromDeviceList(deviceList, devData.getDevicePath());
			if (devData.isEntireDisk()) {
				// Agents at protocol version 65542 or later supply the disk type. For older ones,
				// such as 65541, the type is fixed at 2.
				if(worker.getAgentProtVersion() >= 65542L) {
					addDisk(host, devData.getDevicePath(),devData.getMajor(), devData.getMinor(), devData.getSizeInBlocks(), devData.getType(), devData.isEnabled());
				} else {
					addDisk(host, devData.getDevicePath(),devData.getMajor(), devData.getMinor(), devData.getSizeInBlocks(), 2, devData.isEnabled());
				}
			} else if (devData.getType() == 0) {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(),
						messages[1] + devData.getDevicePath() + messages[0]));
			} else {
				addPartition(host, devData.getDevicePath(), devData.getMountPoint(), devData
						.getParentDiskPath(), devData.isMounted(),devData.getMajor(),devData.getMinor(), devData.getSizeInBlocks(), devData
						.getType(), devData.isEnabled());
			}
		}
		removeDevices(deviceList);
	}
	
	/**
	 * Rejects invalid types before any lookup. An existing disk keyed by path and host gets its
	 * type and size updated and is saved whether or not it changed. A missing one is created from
	 * path, host, type and enabled flag only.
	 */
	private void addDisk(Host host,String devicePath,long major,long minor,long sizeInBlocks,int diskType,Boolean enabled) throws ServerException{
		if(Disk.isValidDisk(diskType) == false) {
				throw new ServerException(messages[14] + diskType + messages[10]);
		}
		try {
			Disk diskDB = PeerClientFactory.getPeerClientFactory().getDiskPeerClient()
				.doGetByPK(devicePath, host);
			//Checks to make sure disk is up to date.
			if(diskDB.getDeviceType() != diskType) {
				diskDB.setDeviceType(diskType);
			}
			if(diskDB.getSize() != sizeInBlocks) {
				diskDB.setSize(sizeInBlocks);
			}
			// Log whether the disk has been modified.
			if(diskDB.isModified()) {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(),
							messages[7] + devicePath + messages[9]));
			} else {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(),
					messages[12] + devicePath + messages[17]));
			}
			//Always save. 
			diskDB.save();
		} catch(com.dalralin.backup.server.om.OMNotFoundException ex) {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),
					messages[11] + devicePath + messages[16]));
			Disk diskDB = new Disk(devicePath, host, diskType, enabled.booleanValue());
			try {
				diskDB.save();
			} catch (OMException ex1) {
				throw new ServerException(messages[13] + devicePath + messages[10], ex1);
			}
		} catch (OMException ex) {
			throw new ServerException(messages[8], ex);
		} catch (NullPointerException ex) {
			if(logger.isDebugEnabled()) {
				logger.debug(messages[15]);
			}
		}
	}
	
	private void removeFromDeviceList(Records agentDeviceList, String devicePath) {
		// Removes only the first record whose path matches. The immediate return ends the loop
		// right after the list is modified.
		for (BaseDevice dev : (Iterable<BaseDevice>) agentDeviceList) {
			if (dev.getDevicePath().equals(devicePath)) {
				agentDeviceList.remove(dev);
				return;
			}
		}
	}
	
	/**
	 * Devices with backups in any set are kept. A delete failure is logged for that device and the
	 * loop moves on, so one failure does not block the rest.
	 */
	private void removeDevices(Records deadDevices) {
		for (BaseDevice dev : (Iterable<BaseDevice>) deadDevices) {
			try {
				if (dev.hasBackupsInAnySet()) {
				} else {
					PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(dev);
				}
			} catch (OMException ex) {
				logger.error(messages[5] + dev.getDevicePath() + messages[6], ex);
			}
		}
	}
	
	/**
	 * An existing partition keyed by path and host has its mount point, filesystem type, parent
	 * path and size brought in line and is always saved. A new one also gets its enabled flag and
	 * size; isOnline only changes the creation log text.
	 */
	private void addPartition(Host host, String devicePath,
			String mountPoint, String parentDiskPath,
			boolean isOnline, long major, long minor,
			long sizeInBlocks, int type,boolean enabled) throws ServerException {
		logger.info(devicePath + messages[19] + type);
		try {
			Partition partitionDB = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient()
					.doGetByPK(devicePath, host);

			// Checks to make sure partition is up to date.
			if (partitionDB.getDeviceMountPoint() == null || !partitionDB.getDeviceMountPoint().equals(mountPoint)) {
				partitionDB.setDeviceMountPoint(mountPoint);
			}
			if (partitionDB.getFSType() != type) {
				partitionDB.setFSType(type);
			}
			if (partitionDB.getParentDevicePath() == null || partitionDB.getParentDevicePath().equals(parentDiskPath) == false) {
				partitionDB.setParentDevicePath(parentDiskPath);
			}
			if(partitionDB.getSize() != sizeInBlocks) {
				partitionDB.setSize(sizeInBlocks);
			}
			// Every stored partition record is forced to device type 1.
			if(partitionDB.getDeviceType() != 1) {
				partitionDB.setDeviceType(1);
			}
			// Log whether the partition has been modified.
			if(partitionDB.isModified()) {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(),
						messages[7] + devicePath + messages[9]));
			} else {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(),
					messages[7] + devicePath + messages[17]));
			}
			// Always save.
			partitionDB.save();
		} catch (OMNotFoundException ex) {
			// hey, we got a device that doesn't exist! make it!
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),
					messages[18] + devicePath + "" + ((isOnline) ? ("") : (messages[22]))));
			Partition partitionDB = new Partition(devicePath, host, parentDiskPath, type, mountPoint);
			partitionDB.setEnabled(enabled);
			partitionDB.setSize(sizeInBlocks);
			try {
				partitionDB.save();
			} catch (OMException ex1) {
				throw new ServerException(messages[21] + devicePath + messages[10], ex1);
			}
		} catch (com.dalralin.backup.server.om.OMException ex) {
			throw new ServerException(messages[20], ex);
		} catch (NullPointerException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug(messages[15]);
			}
		}
	}
	
}
