/*
 * Sets up the XML-RPC servlet for the service-provider API. newXmlRpcHandlerMapping registers six
 * handler classes and installs CallerFactoryFactory, so every call passes authenticate first and
 * then runs on a fresh handler that holds the caller. authenticate reads the basic credentials
 * from the HTTP request config, looks the user up through the peer client and checks the password.
 * Lookup failures other than not-found become XML-RPC faults.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.rpc.RecordTypeFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.xmlrpc.RpcHandlerMapping;
import com.dalralin.util.xmlrpc.RpcServlet;
import com.dalralin.util.xmlrpc.XmlRpcFaults;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.common.XmlRpcNotAuthorizedException;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

/**
 * The service-provider API over XML-RPC: each call gets a new handler object whose user is the one
 * named by the request's basic authentication, refused unless the password matches. Longs go out as
 * doubles, as the API's callers expect.
 */
public class RpcServiceProviderApiServlet extends RpcServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected TypeFactory newTypeFactory(XmlRpcServletServer server) {
		// Values are written and read through RecordTypeFactory instead of the library's default
		// type factory.
		return new RecordTypeFactory(server);
	}

	@Override
	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
		RpcHandlerMapping mapping = new RpcHandlerMapping();
		// Every handler registered below is made through this factory, so each call is
		// authenticated before its handler exists.
		mapping.setRequestProcessorFactoryFactory(new CallerFactoryFactory());
		mapping.registerHandler(BackupTaskApi.HANDLER_NAME, BackupTaskApi.class);
		mapping.registerHandler(MySQLInstanceApi.HANDLER_NAME, MySQLInstanceApi.class);
		// These four go by their simple class names, so renaming a class changes the name callers
		// use; the two above use their HANDLER_NAME constants.
		mapping.registerHandler(DiskSafeApi.class.getSimpleName(), DiskSafeApi.class);
		mapping.registerHandler(HostApi.class.getSimpleName(), HostApi.class);
		mapping.registerHandler(UserApi.class.getSimpleName(), UserApi.class);
		mapping.registerHandler(VolumeApi.class.getSimpleName(), VolumeApi.class);
		return mapping;
	}

	/** The user a request authenticates as. */
	static User authenticate(XmlRpcRequest request) throws XmlRpcException {
		// Only an HTTP request config carries basic credentials, so any other config is refused
		// outright.
		if (!(request.getConfig() instanceof XmlRpcHttpRequestConfig)) {
			throw new XmlRpcNotAuthorizedException("Not authorized");
		}
		XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
		User caller;
		try {
			// The user is looked up by name first and the password is checked second; a wrong
			// password falls through to the refusal at the end.
			caller = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(config.getBasicUserName());
			if (caller.authorize(config.getBasicPassword())) {
				return caller;
			}
		} catch (OMNotFoundException e) {
			// an unknown user is refused like a wrong password
		} catch (OMException e) {
			// String.valueOf turns a null message into the text null, so the fault always has a
			// message; the fault is built from the exception's class.
			throw XmlRpcFaults.create(e.getClass(), String.valueOf(e.getMessage()), e);
		} catch (ServerException e) {
			throw XmlRpcFaults.create(e.getClass(), String.valueOf(e.getMessage()), e);
		}
		throw new XmlRpcNotAuthorizedException("Not authorized");
	}

	/** Makes a new handler for each request and gives it the authenticated caller. */
	static class CallerFactoryFactory extends RequestProcessorFactoryFactory.RequestSpecificProcessorFactoryFactory {
		@Override
		protected Object getRequestProcessor(Class pClass, XmlRpcRequest pRequest) throws XmlRpcException {
			// Authentication runs before the handler is made, so a refused call never creates one;
			// every registered class must extend BaseApi or the cast fails.
			User caller = authenticate(pRequest);
			BaseApi api = (BaseApi) super.getRequestProcessor(pClass, pRequest);
			api.user = caller;
			return api;
		}
	}
}
