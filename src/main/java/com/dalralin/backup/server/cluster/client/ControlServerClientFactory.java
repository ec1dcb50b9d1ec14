package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.util.ServerException;

/**
 * Hands out the control server's client. The standalone and control servers answer
 * themselves, through ControlServerClientImpl, which is looked up by name because it
 * is built in a later part of the server; the other nodes reach the control server
 * through the cluster's RPC.
 */
public class ControlServerClientFactory {
	private static ControlServerClient localClient;

	public static synchronized ControlServerClient getControlServerClient() throws ServerException {
		if (!BUServer.isStandaloneServer() && !BUServer.isControlServer()) {
			throw new ServerException("No control server client on this node");
		}
		if (localClient == null) {
			try {
				localClient = (ControlServerClient) Class.forName(ControlServerClient.class.getName() + "Impl")
						.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new ServerException("The control server client is not available", e);
			}
		}
		return localClient;
	}
}
