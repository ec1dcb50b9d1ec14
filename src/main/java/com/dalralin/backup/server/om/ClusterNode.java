/*
 * Adds to the stored node record what the control server needs at run time: a display name, the
 * node's up state as ClusterMonitor tracks it, and RPC clients that reach the node by host name.
 * Status and clients are looked up again on every call, and nothing is cached in the object.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.ClusterNodeClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.web.rpc.RpcClients;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

/**
 * A server of the cluster, as the control server knows it.
 */
public class ClusterNode extends BaseClusterNode {
	private static final long serialVersionUID = 1L;

	protected ClusterNode(UUID serverID) {
		super(serverID);
	}

	/** The node's role and host name, for messages. */
	public String getFullName() {
		return serverType + " " + hostName;
	}

	public ClusterNodeStatus getClusterNodeStatus() {
		// Asks the ClusterMonitor singleton each time, so the answer follows the monitor's latest
		// view of the node.
		return ClusterMonitor.getInstance().getClusterNodeStatus(this);
	}

	/** A node is disconnected while it is not known to be up. */
	public boolean isDisconnected() {
		return !getClusterNodeStatus().isUp();
	}

	/** The cluster RPC client of this worker server. */
	public WorkerServerClient getWorkerServerClient() throws ServerException {
		// Makes a new client on each call from the remote client for hostName; the cast relies on
		// newInstance returning an instance of the class it was given.
		return (WorkerServerClient) RpcClients.getRemoteClient(hostName).newInstance(WorkerServerClient.class);
	}

	/** The cluster RPC client of this node. */
	public ClusterNodeClient getClusterNodeClient() throws ServerException {
		return (ClusterNodeClient) RpcClients.getRemoteClient(hostName).newInstance(ClusterNodeClient.class);
	}
}
