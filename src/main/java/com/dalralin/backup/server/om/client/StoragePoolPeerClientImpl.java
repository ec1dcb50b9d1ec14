/*
 * Forwards each StoragePoolPeerClient call to the static StoragePoolPeer method of the same name.
 * It adds no caching or checks and does not translate arguments, results or exceptions.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.uuid.UUID;
import com.dalralin.backup.server.om.StoragePoolPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

/**
 * Answers the StoragePoolPeerClient calls from this server's own database.
 */
public class StoragePoolPeerClientImpl extends PeerClientImpl implements StoragePoolPeerClient {

	@Override
	public StoragePool doGetByPK(UUID storagePoolID) throws OMException, OMNotFoundException {
		return StoragePoolPeer.doGetByPK(storagePoolID);
	}

	/**
	 * A name that matches no pool gives whatever StoragePoolPeer returns or throws, unchanged.
	 */
	@Override
	public StoragePool doGetByStoragePoolName(String storagePoolName) throws OMException, OMNotFoundException {
		return StoragePoolPeer.doGetByStoragePoolName(storagePoolName);
	}
}
