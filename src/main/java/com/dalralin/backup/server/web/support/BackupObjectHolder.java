/*
 * Each object comes with a plain name or id. HolderParameters sets the names and ids from request
 * parameters, and HolderLoader then looks up the objects by them and sets the objects. The loaders
 * of the backup set, partition, disk and device use getHost, and loadIncremental uses getBackupSet
 * and getDevice, so those must be loaded first.
 */
package com.dalralin.backup.server.web.support;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;

/**
 * The page that holds the objects a request works on: host, disk safe, device, recovery point,
 * storage, owner, scheduled task, cluster node and MySQL instance, with the names and ids they
 * are given by in the request. HolderParameters reads those; HolderLoader loads the objects.
 */
public interface BackupObjectHolder {
	/**
	 * The server has no object here; HolderLoader only checks that a name was given.
	 */
	String getServerName();

	void setServerName(String serverName);

	String getServerAddress();

	void setServerAddress(String serverAddress);

	String getServerAlias();

	void setServerAlias(String serverAlias);

	/**
	 * There is no device name field: HolderLoader reads the device path from the request's device
	 * parameter.
	 */
	BaseDevice getDevice();

	void setDevice(BaseDevice device);

	Host getHost();

	void setHost(Host host);

	String getHostName();

	void setHostName(String hostName);

	Incremental getIncremental();

	void setIncremental(Incremental incremental);

	/**
	 * Holds -1 when the request had no incremental id, as HolderParameters reads it.
	 */
	long getIncrementalId();

	void setIncrementalId(long incrementalId);

	Partition getPartition();

	void setPartition(Partition partition);

	Disk getDisk();

	void setDisk(Disk disk);

	Set getBackupSet();

	void setBackupSet(Set set);

	/**
	 * The disk safe id by which loadBackupSet finds the set; -1 when missing.
	 */
	long getVolumeId();

	void setVolumeId(long volumeId);

	StorageDisk getStorageDisk();

	/**
	 * HolderLoader parses this name as a UUID, and likewise the scheduled task, cluster node and
	 * MySQL instance names.
	 */
	String getStorageDiskName();

	void setStorageDisk(StorageDisk storageDisk);

	void setStorageDiskName(String storageDiskName);

	Volume getVolume();

	void setVolume(Volume volume);

	String getVolumeName();

	void setVolumeName(String volumeName);

	StoragePool getStoragePool();

	void setStoragePool(StoragePool storagePool);

	String getPoolName();

	void setPoolName(String poolName);

	User getOwner();

	void setOwner(User owner);

	String getUserName();

	void setUserName(String userName);

	ScheduledTask getScheduledTask();

	void setScheduledTask(ScheduledTask scheduledTask);

	String getScheduledTaskName();

	void setScheduledTaskName(String scheduledTaskName);

	ClusterNode getClusterNode();

	void setClusterNode(ClusterNode clusterNode);

	String getClusterNodeName();

	void setClusterNodeName(String clusterNodeName);

	MYSQLIncremental getMysqlIncremental();

	void setMysqlIncremental(MYSQLIncremental mysqlIncremental);

	long getSecondaryId();

	void setSecondaryId(long secondaryId);

	MYSQLInstance getMysqlInstance();

	void setMysqlInstance(MYSQLInstance mysqlInstance);

	String getMysqlInstanceName();

	void setMysqlInstanceName(String mysqlInstanceName);
}
