/*
 * Returns the one shared KeyCheckClientImpl on a standalone or control server and throws
 * KeyException on every other node, so callers there must handle that exception.
 */
package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.util.key.KeyException;

/**
 * Hands out the key-check client. The standalone and control servers hold the licence
 * and answer themselves; a client for the other nodes goes through the cluster's RPC.
 */
public class KeyCheckClientFactory {
	private static final KeyCheckClient localClient = new KeyCheckClientImpl();

	public static KeyCheckClient getKeyCheckClient() throws KeyException {
		if (BUServer.isStandaloneServer() || BUServer.isControlServer()) {
			return localClient;
		}
		throw new KeyException("No key-check client on this node", null);
	}
}
