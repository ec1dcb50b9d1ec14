/*
 * A PropertyHandlerMapping whose registerHandler passes each name and handler class straight to
 * addHandler.
 */
package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;

/**
 * The handlers an RPC servlet serves: each interface name mapped to the class that implements it.
 */
public class RpcHandlerMapping extends PropertyHandlerMapping {

	public void registerHandler(String name, Class handlerClass) throws XmlRpcException {
		addHandler(name, handlerClass);
	}
}
