/*
 * getInstance returns one shared factory, while each getLicenseClient call builds a new
 * LicenseActivationService, so no two callers share a client.
 */
package com.dalralin.backup.server.web.rpc.client;

import com.dalralin.license.LicenseActivationService;

/**
 * Hands out the clients of services outside the cluster.
 */
public class RpcClientFactory {
	private static final RpcClientFactory instance = new RpcClientFactory();

	public static RpcClientFactory getInstance() {
		return instance;
	}

	public LicenseClient getLicenseClient() {
		return new LicenseActivationService();
	}
}
