/*
 * Builds a fault with code 0 whose message starts with the class name, e.g. "java.io.IOException:
 * disk full", keeping the cause.
 */
package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Turns a server-side exception into the fault an RPC caller receives.
 */
public class XmlRpcFaults {
	private XmlRpcFaults() {
	}

	public static XmlRpcException create(Class type, String message, Throwable cause) {
		return new XmlRpcException(0, type.getName() + ": " + message, cause);
	}
}
