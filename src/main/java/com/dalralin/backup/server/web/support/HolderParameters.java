/*
 * Each read method copies one kind of name or id from the request parameters into the holder, for
 * HolderLoader to look up later. A missing required value is only recorded in the request's errors
 * under the parameter name. Reading goes on and the holder gets null or -1, so checking the errors
 * is left to the caller.
 */
package com.dalralin.backup.server.web.support;

import com.dalralin.backup.server.web.WebRequest;

/**
 * Reads from a request the names and ids of the objects a page works on into its holder.
 * With editMode set the value is required, and a missing one is an input error.
 */
public class HolderParameters {
	/**
	 * The parameter names double as the keys of the errors that both this class and HolderLoader
	 * record.
	 */
	public static final String INCREMENTAL_ID = "incrementalId";
	public static final String SERVER_NAME = "serverName";
	public static final String SERVER_ADDRESS = "serverAddress";
	public static final String SERVER_ALIAS = "serverAlias";
	/** The id of the disk safe. */
	public static final String VOLUME_ID = "volumeId";
	public static final String DEVICE = "device";
	public static final String HOST_NAME = "hostName";
	public static final String STORAGE_DISK_NAME = "storageDiskName";
	public static final String VOLUME_NAME = "volumeName";
	public static final String POOL_NAME = "poolName";
	public static final String USER_NAME = "userName";
	public static final String SCHEDULED_TASK_NAME = "scheduledTaskName";
	public static final String CLUSTER_NODE_NAME = "clusterNodeName";
	public static final String MYSQL_INSTANCE_NAME = "mysqlInstanceName";

	public static void readIncremental(WebRequest request, BackupObjectHolder holder, boolean editMode) {
		// With editMode false, a missing id is not an error and the holder still gets -1.
		holder.setIncrementalId(readId(request, INCREMENTAL_ID, editMode));
	}

	public static void readServer(WebRequest request, BackupObjectHolder holder, boolean editMode) {
		holder.setServerName(read(request, SERVER_NAME, editMode));
		// Address and alias are never required, whatever editMode says.
		holder.setServerAddress(read(request, SERVER_ADDRESS, false));
		holder.setServerAlias(read(request, SERVER_ALIAS, false));
	}

	public static void readBackupSet(WebRequest request, BackupObjectHolder holder, boolean editMode) {
		holder.setVolumeId(readId(request, VOLUME_ID, editMode));
	}

	/** The device path stays in the request, where HolderLoader reads it. */
	public static void readPartition(WebRequest request, BackupObjectHolder holder, boolean editMode) {
		read(request, DEVICE, editMode);
	}

	public static void readDisk(WebRequest request, BackupObjectHolder holder, boolean editMode) {
		// Like readPartition, this only records a missing device path; the value is not stored.
		read(request, DEVICE, editMode);
	}

	public static void readDevice(WebRequest request, BackupObjectHolder holder, boolean editMode) {
		read(request, DEVICE, editMode);
	}

	public static void readHost(WebRequest request, BackupObjectHolder holder, boolean editMode) {
		holder.setHostName(read(request, HOST_NAME, editMode));
	}

	public static void readStorageDisk(WebRequest request, BackupObjectHolder holder, boolean editMode) {
		holder.setStorageDiskName(read(request, STORAGE_DISK_NAME, editMode));
	}

	public static void readVolume(WebRequest request, BackupObjectHolder holder, boolean editMode) {
		holder.setVolumeName(read(request, VOLUME_NAME, editMode));
	}

	public static void readStoragePool(WebRequest request, BackupObjectHolder holder, boolean editMode) {
		holder.setPoolName(read(request, POOL_NAME, editMode));
	}

	public static void readOwner(WebRequest request, BackupObjectHolder holder, boolean editMode) {
		holder.setUserName(read(request, USER_NAME, editMode));
	}

	public static void readScheduledTask(WebRequest request, BackupObjectHolder holder, boolean editMode) {
		holder.setScheduledTaskName(read(request, SCHEDULED_TASK_NAME, editMode));
	}

	public static void readClusterNode(WebRequest request, BackupObjectHolder holder, boolean editMode) {
		holder.setClusterNodeName(read(request, CLUSTER_NODE_NAME, editMode));
	}

	public static void readMysqlInstance(WebRequest request, BackupObjectHolder holder, boolean editMode) {
		holder.setMysqlInstanceName(read(request, MYSQL_INSTANCE_NAME, editMode));
	}

	private static String read(WebRequest request, String name, boolean required) {
		// Only an absent parameter, read as null, counts as missing; the value is returned either
		// way, so the holder is always set.
		String value = request.getParameters().getString(name, null);
		if (value == null && required) {
			request.getErrors().addError(name, "Missing " + name);
		}
		return value;
	}

	private static long readId(WebRequest request, String name, boolean required) {
		// Absent reads as -1, and any negative result counts as missing: with required set, both
		// -1 and a value read as -5 record an error, and the value is still returned.
		long value = request.getParameters().getLong(name, -1L);
		if (value < 0 && required) {
			request.getErrors().addError(name, "Missing " + name);
		}
		return value;
	}
}
