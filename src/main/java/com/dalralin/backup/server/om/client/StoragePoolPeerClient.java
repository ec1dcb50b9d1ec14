/*
 * Declares the two StoragePool lookups, by UUID key and by pool name; both declare
 * OMNotFoundException beside OMException, and StoragePoolPeerClientImpl answers them from
 * StoragePoolPeer.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.uuid.UUID;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

/**
 * The StoragePool queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface StoragePoolPeerClient extends PeerClient {

	StoragePool doGetByPK(UUID storagePoolID) throws OMException, OMNotFoundException;

	StoragePool doGetByStoragePoolName(String storagePoolName) throws OMException, OMNotFoundException;
}
