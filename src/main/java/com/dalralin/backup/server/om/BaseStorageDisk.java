/*
 * Holds a storage disk's persisted fields, saved through StorageDiskPeer: its path, size limit,
 * usage, and the storage pool and cluster node it belongs to. A new one gets a fresh UUID and,
 * without a given limit, a new Quota; setters mark the object modified.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.uuid.UUID;

/**
 * The stored fields of a storage disk: a directory that holds disk safes, with a size limit.
 */
public abstract class BaseStorageDisk extends BaseObject {
	private static final long serialVersionUID = 1L;

	protected UUID storageDiskID;
	protected String path;
	protected Quota limit;
	protected long diskUsage;
	protected StoragePool storagePool;
	protected ClusterNode clusterNode;

	protected BaseStorageDisk(UUID storageDiskID) {
		this.storageDiskID = storageDiskID;
	}

	protected BaseStorageDisk(String path, Quota limit) {
		this(new UUID());
		this.path = path;
		this.limit = limit;
	}

	protected BaseStorageDisk(String path) {
		// A disk built with only a path gets a Quota made by its no-argument constructor.
		this(path, new Quota());
	}

	protected Peer getPeer() {
		return new StorageDiskPeer();
	}

	public String toString() {
		// Shows the path and id, so two disks with one path still print apart.
		return path + " (" + storageDiskID + ")";
	}

	public UUID getStorageDiskID() {
		return storageDiskID;
	}

	public void setStorageDiskID(UUID storageDiskID) {
		this.storageDiskID = storageDiskID;
		setModified(true);
	}

	public String getPath() {
		return path;
	}

	/** The storage disk as messages name it: its path. */
	public String getDevicePath() {
		// The same value as getPath, so the storage disk can be named wherever a device path is
		// asked for.
		return path;
	}

	public void setPath(String path) {
		this.path = path;
		setModified(true);
	}

	public Quota getLimit() {
		return limit;
	}

	public void setLimit(Quota limit) {
		this.limit = limit;
		setModified(true);
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		setModified(true);
	}

	public StoragePool getStoragePool() {
		return storagePool;
	}

	public void setStoragePool(StoragePool storagePool) {
		this.storagePool = storagePool;
		setModified(true);
	}

	public ClusterNode getClusterNode() {
		return clusterNode;
	}

	public void setClusterNode(ClusterNode clusterNode) {
		this.clusterNode = clusterNode;
		setModified(true);
	}
}
