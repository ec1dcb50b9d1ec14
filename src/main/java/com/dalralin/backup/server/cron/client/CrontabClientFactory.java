/*
 * Decides between one shared in-JVM client and a remote one by asking BUServer for the server's
 * role on every call.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.web.rpc.RpcClients;

/**
 * Hands out the scheduler's client: the scheduler of this JVM on the standalone and control servers,
 * the control server's through the cluster's RPC on the other nodes.
 */
public class CrontabClientFactory {
	private static final CrontabClient localClient = new CrontabClientImpl();

	public static CrontabClient getCrontabClient() throws CronException {
		if (BUServer.isStandaloneServer() || BUServer.isControlServer()) {
			return localClient;
		}
		// On the other nodes a proxy is requested from the cron RPC client on each call rather
		// than kept.
		return (CrontabClient) RpcClients.getCronClient().newInstance(CrontabClient.class);
	}
}
