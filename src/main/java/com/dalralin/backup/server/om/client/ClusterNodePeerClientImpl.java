/*
 * Serves cluster node lookups by passing each call straight to the static ClusterNodePeer method
 * of the same name. Saving and deleting are inherited from PeerClientImpl, and the class keeps no
 * fields of its own.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.ClusterNodePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * Answers the ClusterNodePeerClient calls from this server's own database.
 */
public class ClusterNodePeerClientImpl extends PeerClientImpl implements ClusterNodePeerClient {

	@Override
	public ClusterNode doGetByPK(UUID serverID) throws OMException, OMNotFoundException {
		return ClusterNodePeer.doGetByPK(serverID);
	}

	/**
	 * Passes offset and count through unchanged, so ClusterNodePeer alone decides paging and
	 * builds the returned Records.
	 */
	@Override
	public Records doGetAllByServerType(ServerType serverType, int offset, int count) throws OMException, OMNotFoundException {
		return ClusterNodePeer.doGetAllByServerType(serverType, offset, count);
	}
}
