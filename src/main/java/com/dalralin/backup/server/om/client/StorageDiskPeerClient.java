/*
 * Declares storage disk operations: lookup by UUID, paged listings by pool or ordered by path,
 * loading usage and quota, and usage changes. It does not extend PeerClient.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.util.uuid.UUID;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.om.Records;

/**
 * The StorageDisk queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface StorageDiskPeerClient {

	/**
	 * Takes a disk and returns a StorageDisk; the local implementation returns whatever
	 * StorageDiskPeer gives back.
	 */
	StorageDisk doLoadUsageAndQuota(StorageDisk disk) throws OMException, OMNotFoundException;

	int doChangeUsage(StorageDisk disk, long change) throws OMException, OMNotFoundException;

	/**
	 * Lists the disks of one pool, paged by offset and count.
	 */
	Records doGetByStoragePool(StoragePool pool, int offset, int count) throws OMException, OMNotFoundException;

	Records doGetAllOrderByPath(int offset, int count) throws OMException, OMNotFoundException;

	StorageDisk doGetByPK(UUID storageDiskID) throws OMException, OMNotFoundException;
}
