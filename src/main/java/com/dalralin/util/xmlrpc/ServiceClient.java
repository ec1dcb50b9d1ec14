package com.dalralin.util.xmlrpc;

/**
 * An RPC client and the number of the service it calls.
 */
public class ServiceClient {
	private final XmlRpcSun client;
	private final int serviceId;

	public ServiceClient(XmlRpcSun client) {
		this(client, 0);
	}

	public ServiceClient(XmlRpcSun client, int serviceId) {
		this.client = client;
		this.serviceId = serviceId;
	}
}
