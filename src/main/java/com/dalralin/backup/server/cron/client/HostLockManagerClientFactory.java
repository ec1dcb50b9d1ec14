package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cron.CronException;

/**
 * Hands out the host lock manager. The standalone and control servers keep the locks
 * in their own JVM; a client for the other nodes goes through the cluster's RPC.
 */
public class HostLockManagerClientFactory {
	private static final HostLockManagerClient localClient = new HostLockManagerClientImpl();

	public static HostLockManagerClient getHostLockManagerClient() throws CronException {
		if (BUServer.isStandaloneServer() || BUServer.isControlServer()) {
			return localClient;
		}
		throw new CronException("No host lock manager client on this node");
	}
}
