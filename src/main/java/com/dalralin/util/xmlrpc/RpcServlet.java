/*
 * Builds the servlet's XML-RPC server through the parent's factory method, then applies two hooks
 * subclasses may override: the type factory, by default the library's TypeFactoryImpl, and the
 * extensions flag, off by default.
 */
package com.dalralin.util.xmlrpc;

import javax.servlet.ServletConfig;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.XmlRpcServlet;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

/**
 * An XML-RPC servlet whose subclasses choose the type factory and whether the Apache extensions (longs,
 * serialised objects, null) are on.
 */
public abstract class RpcServlet extends XmlRpcServlet {
	private static final long serialVersionUID = 1L;

	protected TypeFactory newTypeFactory(XmlRpcServletServer server) {
		return new TypeFactoryImpl(server);
	}

	protected boolean isEnabledForExtensions() {
		return false;
	}

	@Override
	protected XmlRpcServletServer newXmlRpcServer(ServletConfig config) throws XmlRpcException {
		XmlRpcServletServer server = super.newXmlRpcServer(config);
		server.setTypeFactory(newTypeFactory(server));
		((XmlRpcServerConfigImpl) server.getConfig()).setEnabledForExtensions(isEnabledForExtensions());
		return server;
	}
}
