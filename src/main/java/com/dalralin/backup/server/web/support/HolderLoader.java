/*
 * Every loader follows one pattern. It takes the name or id from the holder (for devices, the path
 * from the request), fetches the object through a peer client and stores it in the holder.
 * Not-found ends in notFound, which records an error under the parameter's name and throws
 * WebDisplayErrorException; any other lookup failure becomes WebException. The host must be loaded
 * before the backup set and the device objects, and the backup set and device before the
 * incremental, because those lookups read them from the holder.
 */
package com.dalralin.backup.server.web.support;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

/**
 * Loads the objects a page works on, from the names and ids that HolderParameters read into its
 * holder. An object that is not found is an input error, shown to the user.
 */
public class HolderLoader {

	public static void loadIncremental(WebRequest request, BackupObjectHolder holder) throws WebException, WebDisplayErrorException {
		try {
			// The incremental is keyed by its id together with the backup set and device already
			// loaded into the holder.
			holder.setIncremental(factory().getIncrementalPeerClient().doGetByPK(holder.getIncrementalId(), holder.getBackupSet(),
					holder.getDevice()));
		} catch (OMNotFoundException e) {
			// The error names the id parameter and shows the id, -1 included when it was missing.
			notFound(request, HolderParameters.INCREMENTAL_ID, String.valueOf(holder.getIncrementalId()));
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	/** The server is given by name and address only: it must have a name. */
	public static void loadServer(WebRequest request, BackupObjectHolder holder) throws WebException, WebDisplayErrorException {
		// No lookup is made; only a missing name is an error, shown with an empty value.
		if (holder.getServerName() == null) {
			notFound(request, HolderParameters.SERVER_NAME, "");
		}
	}

	public static void loadBackupSet(WebRequest request, BackupObjectHolder holder) throws WebException, WebDisplayErrorException {
		try {
			// The set is found by the disk safe id and the loaded host.
			holder.setBackupSet(factory().getSetPeerClient().doGetByPK(holder.getVolumeId(), holder.getHost()));
		} catch (OMNotFoundException e) {
			notFound(request, HolderParameters.VOLUME_ID, String.valueOf(holder.getVolumeId()));
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	public static void loadPartition(WebRequest request, BackupObjectHolder holder) throws WebException, WebDisplayErrorException {
		// The path is read from the request, not from the holder, since HolderParameters leaves it
		// there; it is null when the parameter is absent.
		String path = devicePath(request);
		try {
			holder.setPartition(factory().getPartitionPeerClient().doGetByPK(path, holder.getHost()));
		} catch (OMNotFoundException e) {
			notFound(request, HolderParameters.DEVICE, path);
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	public static void loadDisk(WebRequest request, BackupObjectHolder holder) throws WebException, WebDisplayErrorException {
		String path = devicePath(request);
		try {
			holder.setDisk(factory().getDiskPeerClient().doGetByPK(path, holder.getHost()));
		} catch (OMNotFoundException e) {
			notFound(request, HolderParameters.DEVICE, path);
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	public static void loadDevice(WebRequest request, BackupObjectHolder holder) throws WebException, WebDisplayErrorException {
		String path = devicePath(request);
		try {
			// Unlike loadPartition and loadDisk, this asks for a device of any kind by the same
			// path and host.
			holder.setDevice(factory().getBaseDevicePeerClient().doGetBaseDeviceByPK(path, holder.getHost()));
		} catch (OMNotFoundException e) {
			notFound(request, HolderParameters.DEVICE, path);
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	public static void loadHost(WebRequest request, BackupObjectHolder holder) throws WebException, WebDisplayErrorException {
		try {
			holder.setHost(factory().getHostPeerClient().doGetByHostName(holder.getHostName()));
		} catch (OMNotFoundException e) {
			notFound(request, HolderParameters.HOST_NAME, holder.getHostName());
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	public static void loadStorageDisk(WebRequest request, BackupObjectHolder holder) throws WebException, WebDisplayErrorException {
		try {
			// The name must parse as a UUID; text that does not is reported as not found before
			// any lookup.
			holder.setStorageDisk(factory().getStorageDiskPeerClient().doGetByPK(uuid(request, HolderParameters.STORAGE_DISK_NAME,
					holder.getStorageDiskName())));
		} catch (OMNotFoundException e) {
			notFound(request, HolderParameters.STORAGE_DISK_NAME, holder.getStorageDiskName());
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	public static void loadVolume(WebRequest request, BackupObjectHolder holder) throws WebException, WebDisplayErrorException {
		try {
			holder.setVolume(factory().getVolumePeerClient().doGetByVolumeName(holder.getVolumeName()));
		} catch (OMNotFoundException e) {
			notFound(request, HolderParameters.VOLUME_NAME, holder.getVolumeName());
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	public static void loadStoragePool(WebRequest request, BackupObjectHolder holder) throws WebException, WebDisplayErrorException {
		try {
			// Storage pools, volumes, hosts and owners are found by their plain names, with no
			// UUID parsing.
			holder.setStoragePool(factory().getStoragePoolPeerClient().doGetByStoragePoolName(holder.getPoolName()));
		} catch (OMNotFoundException e) {
			notFound(request, HolderParameters.POOL_NAME, holder.getPoolName());
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	public static void loadOwner(WebRequest request, BackupObjectHolder holder) throws WebException, WebDisplayErrorException {
		try {
			holder.setOwner(factory().getUserPeerClient().doGetByUsername(holder.getUserName()));
		} catch (OMNotFoundException e) {
			notFound(request, HolderParameters.USER_NAME, holder.getUserName());
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	public static void loadScheduledTask(WebRequest request, BackupObjectHolder holder) throws WebException, WebDisplayErrorException {
		try {
			// Scheduled tasks, cluster nodes and MySQL instances are keyed by UUID, like storage
			// disks.
			holder.setScheduledTask(factory().getScheduledTaskPeerClient().doGetByPK(uuid(request,
					HolderParameters.SCHEDULED_TASK_NAME, holder.getScheduledTaskName())));
		} catch (OMNotFoundException e) {
			notFound(request, HolderParameters.SCHEDULED_TASK_NAME, holder.getScheduledTaskName());
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	public static void loadClusterNode(WebRequest request, BackupObjectHolder holder) throws WebException, WebDisplayErrorException {
		try {
			holder.setClusterNode(factory().getClusterNodePeerClient().doGetByPK(uuid(request, HolderParameters.CLUSTER_NODE_NAME,
					holder.getClusterNodeName())));
		} catch (OMNotFoundException e) {
			notFound(request, HolderParameters.CLUSTER_NODE_NAME, holder.getClusterNodeName());
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	public static void loadMysqlInstance(WebRequest request, BackupObjectHolder holder) throws WebException, WebDisplayErrorException {
		try {
			holder.setMysqlInstance(factory().getMYSQLInstancePeerClient().doGetByPK(uuid(request,
					HolderParameters.MYSQL_INSTANCE_NAME, holder.getMysqlInstanceName())));
		} catch (OMNotFoundException e) {
			notFound(request, HolderParameters.MYSQL_INSTANCE_NAME, holder.getMysqlInstanceName());
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	/**
	 * Each call asks PeerClientFactory for its factory, so this class keeps no instance.
	 */
	private static PeerClientFactory factory() {
		return PeerClientFactory.getPeerClientFactory();
	}

	private static String devicePath(WebRequest request) {
		// Null when the request has no device parameter.
		return request.getParameters().getString(HolderParameters.DEVICE, null);
	}

	private static UUID uuid(WebRequest request, String name, String value) throws WebDisplayErrorException {
		try {
			// A malformed value, or a NullPointerException from the constructor, is reported as
			// not found under the given parameter name.
			return new UUID(value);
		} catch (UUIDFormatException e) {
			notFound(request, name, value);
			// notFound always throws, so this return never runs; it only satisfies the compiler.
			return null;
		} catch (NullPointerException e) {
			notFound(request, name, value);
			return null;
		}
	}

	private static void notFound(WebRequest request, String name, String value) throws WebDisplayErrorException {
		// The error is added to the request's errors first, so the exception's message lists every
		// error gathered so far, including those HolderParameters added.
		request.getErrors().addError(name, "Not found: " + value);
		throw new WebDisplayErrorException(request.getErrors().toString());
	}
}
