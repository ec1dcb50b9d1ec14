/*
 * Picks by the current role on every call: worker and cluster-node roles get a new RPC proxy each
 * time, while standalone and control share one local instance, created on first use under the
 * class lock.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.web.rpc.RpcClients;
import com.dalralin.util.ServerException;

/**
 * Hands out the control server's client. The standalone and control servers answer
 * themselves, through ControlServerClientImpl; the other nodes reach the control server
 * through the cluster's RPC.
 */
public class ControlServerClientFactory {
	private static ControlServerClient localClient;

	public static synchronized ControlServerClient getControlServerClient() throws ServerException {
		// The role is read on every call, so the factory follows the value set by
		// BUServer.setRole.
		if (!BUServer.isStandaloneServer() && !BUServer.isControlServer()) {
			return (ControlServerClient) RpcClients.getServerClient().newInstance(ControlServerClient.class);
		}
		if (localClient == null) {
			localClient = new ControlServerClientImpl();
		}
		return localClient;
	}
}
