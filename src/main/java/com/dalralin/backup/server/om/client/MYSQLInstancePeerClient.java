/*
 * Declares MySQL instance lookups by UUID, by host, and by host and partition. Saving and deleting
 * come from PeerClient.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

/**
 * The MYSQLInstance queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface MYSQLInstancePeerClient extends PeerClient {

	MYSQLInstance doGetByPK(UUID mysqlInstanceID) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int offset, int count) throws OMException, OMNotFoundException;

	/**
	 * Narrows doGetAllHost to one partition of the host and is paged the same way by offset and
	 * count.
	 */
	Records doGetAllHostPartitionPath(Host host, Partition partition, int offset, int count)
			throws OMException, OMNotFoundException;
}
