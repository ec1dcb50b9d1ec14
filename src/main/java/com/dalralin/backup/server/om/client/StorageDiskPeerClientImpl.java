/*
 * Answers storage disk operations locally by forwarding each call, arguments unchanged, to a
 * static StorageDiskPeer method. Save and delete come from PeerClientImpl.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.util.uuid.UUID;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StorageDiskPeer;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.om.Records;

/**
 * Answers the StorageDiskPeerClient calls from this server's own database.
 */
public class StorageDiskPeerClientImpl extends PeerClientImpl implements StorageDiskPeerClient {

	@Override
	public StorageDisk doLoadUsageAndQuota(StorageDisk disk) throws OMException, OMNotFoundException {
		// Returns StorageDiskPeer's result directly.
		return StorageDiskPeer.doLoadUsageAndQuota(disk);
	}

	@Override
	public int doChangeUsage(StorageDisk disk, long change) throws OMException, OMNotFoundException {
		// StorageDiskPeer's outcome is dropped, so the method always returns 0; a failed change
		// surfaces only as a thrown OMException or OMNotFoundException.
		StorageDiskPeer.doChangeUsage(disk, change);
		return 0;
	}

	@Override
	public Records doGetByStoragePool(StoragePool pool, int offset, int count) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetByStoragePool(pool, offset, count);
	}

	@Override
	public Records doGetAllOrderByPath(int offset, int count) throws OMException, OMNotFoundException {
		// The ordering by path is applied in StorageDiskPeer.
		return StorageDiskPeer.doGetAllOrderByPath(offset, count);
	}

	@Override
	public StorageDisk doGetByPK(UUID storageDiskID) throws OMException, OMNotFoundException {
		// What happens for an unknown ID is left to StorageDiskPeer.
		return StorageDiskPeer.doGetByPK(storageDiskID);
	}
}
