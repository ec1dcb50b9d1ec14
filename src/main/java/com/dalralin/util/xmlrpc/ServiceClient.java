/*
 * Wraps an XmlRpcSun client; newInstance builds a new ClientFactory over it on every call and
 * returns a proxy of the given interface, so proxy calls go through that client and its disabled
 * check.
 */
package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.client.util.ClientFactory;

/**
 * An RPC client and the number of the service it calls. Its proxies call the handler that the
 * server registered under the interface's name.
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

	/** A proxy of the interface whose calls go to the server's handler of that name. */
	public Object newInstance(Class type) {
		return new ClientFactory(client).newInstance(type);
	}
}
