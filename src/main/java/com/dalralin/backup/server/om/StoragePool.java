/*
 * Adds only constructors: a pool made from a name gets a fresh UUID, and one made from an id
 * starts with only that id.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

/**
 * A storage pool: volumes store their disk safes on the storage disks of their pool.
 */
public class StoragePool extends BaseStoragePool {
	private static final long serialVersionUID = 1L;

	protected StoragePool(UUID storagePoolID) {
		super(storagePoolID);
	}

	public StoragePool(String storagePoolName) {
		super(storagePoolName);
	}
}
