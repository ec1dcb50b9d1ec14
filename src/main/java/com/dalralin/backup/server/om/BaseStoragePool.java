/*
 * Holds a storage pool's id, name and cluster node. Each setter marks the object modified, so its
 * stored record is known to need writing. A pool built from a name gets a fresh UUID. A pool built
 * from an id starts with only that id and no name or node. Storage goes through a StoragePoolPeer.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

/**
 * The stored fields of a storage pool: a named group of storage disks, on a cluster node or on this server.
 */
public abstract class BaseStoragePool extends BaseObject {
	private static final long serialVersionUID = 1L;

	protected UUID storagePoolID;
	protected String storagePoolName;
	/**
	 * The node whose disks make up the pool; it stays null until setClusterNode is called.
	 */
	protected ClusterNode clusterNode;

	protected BaseStoragePool(UUID storagePoolID) {
		this.storagePoolID = storagePoolID;
	}

	protected BaseStoragePool(String storagePoolName) {
		this(new UUID());
		this.storagePoolName = storagePoolName;
	}

	protected Peer getPeer() {
		return new StoragePoolPeer();
	}

	public String toString() {
		// With no name set this prints null before the id.
		return storagePoolName + " (" + storagePoolID + ")";
	}

	public UUID getStoragePoolID() {
		return storagePoolID;
	}

	public void setStoragePoolID(UUID storagePoolID) {
		this.storagePoolID = storagePoolID;
		setModified(true);
	}

	public String getStoragePoolName() {
		return storagePoolName;
	}

	public void setStoragePoolName(String storagePoolName) {
		this.storagePoolName = storagePoolName;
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
