package com.dalralin.backup.server.cluster.monitor;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Keeps the last known status of each cluster node. */
public class ClusterMonitor {
	private static ClusterMonitor instance;

	private final Map<UUID, ClusterNodeStatus> statuses = new HashMap<UUID, ClusterNodeStatus>();

	public static synchronized ClusterMonitor getInstance() {
		if (instance == null) {
			instance = new ClusterMonitor();
		}
		return instance;
	}

	/** The nodes of the given type, none when there are none. */
	public Collection getNodesByType(ServerType type) throws OMException {
		try {
			return PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient()
					.doGetAllByServerType(type, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			return new Records();
		}
	}

	/** The node's last known status; unknown until the node has been seen. */
	public synchronized ClusterNodeStatus getClusterNodeStatus(ClusterNode node) {
		ClusterNodeStatus status = statuses.get(node.getServerID());
		return status != null ? status : new ClusterNodeStatus(ClusterNodeStatus.UNKNOWN);
	}
}
