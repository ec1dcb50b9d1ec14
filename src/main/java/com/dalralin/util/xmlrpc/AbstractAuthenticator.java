/*
 * An XML-RPC authentication handler: isAuthorized takes the basic-auth user name and password from
 * the request's HTTP config and leaves the decision to the subclass's authenticate.
 */
package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.AbstractReflectiveHandlerMapping.AuthenticationHandler;

/**
 * Lets an RPC request through when the user name and password of its HTTP basic authentication pass
 * authenticate.
 */
public abstract class AbstractAuthenticator implements AuthenticationHandler {

	public abstract boolean authenticate(String username, String password) throws XmlRpcException;

	public boolean isAuthorized(XmlRpcRequest request) throws XmlRpcException {
		// A request whose config is not an HTTP config carries no basic credentials and is always
		// refused.
		if (!(request.getConfig() instanceof XmlRpcHttpRequestConfig)) {
			return false;
		}
		XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
		return authenticate(config.getBasicUserName(), config.getBasicPassword());
	}
}
