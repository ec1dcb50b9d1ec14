/*
 * The local client is one static HostLockManagerClientImpl whose lock map is static too, so every
 * caller on a standalone or control server sees the same locks. The other nodes get a new RPC
 * proxy on each call.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.web.rpc.RpcClients;

/**
 * Hands out the host lock manager. The standalone and control servers keep the locks
 * in their own JVM; the other nodes reach them through the cluster's RPC.
 */
public class HostLockManagerClientFactory {
	private static final HostLockManagerClient localClient = new HostLockManagerClientImpl();

	public static HostLockManagerClient getHostLockManagerClient() throws CronException {
		if (BUServer.isStandaloneServer() || BUServer.isControlServer()) {
			return localClient;
		}
		return (HostLockManagerClient) RpcClients.getCronClient().newInstance(HostLockManagerClient.class);
	}
}
