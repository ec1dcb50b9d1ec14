/*
 * Declares the cluster node lookups: one node by its server id, and a page of the nodes of one
 * server type.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * The cluster node queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface ClusterNodePeerClient {

	ClusterNode doGetByPK(UUID serverID) throws OMException, OMNotFoundException;

	/**
	 * offset and count select one page of the matching nodes, returned as Records.
	 */
	Records doGetAllByServerType(ServerType serverType, int offset, int count) throws OMException, OMNotFoundException;
}
