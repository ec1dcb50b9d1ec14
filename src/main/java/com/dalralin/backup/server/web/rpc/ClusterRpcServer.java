/*
 * Runs the cluster RPC servlet over SSL only. The servlet handler and the SSL listener both choose
 * their setting by whether this server is the control server, and no plain listener is made.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.BUServer;
import com.dalralin.util.KeyStores;

import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.ServletHandler;

/**
 * The cluster's RPC endpoint: ClusterRpcServlet on the SSL port and context that RpcClients connects to for
 * this server's role (8083 on the control server, 8082 on a worker or node), client certificates required.
 */
public class ClusterRpcServer extends RpcServer {

	public ClusterRpcServer() {
		super("cluster");
	}

	@Override
	protected ServletHandler createServletHandler() {
		String context = BUServer.isControlServer() ? RpcClients.CONTROL_SERVER_CONTEXT : RpcClients.REMOTE_CONTEXT;
		ServletHandler servletHandler = new ServletHandler();
		// named by its context, as the web server names its servlet by its path
		servletHandler.addServlet(context, context, ClusterRpcServlet.class.getName());
		return servletHandler;
	}

	@Override
	protected SocketListener createHttpListener() {
		// Null tells RpcServer.start to add no plain listener.
		return null;
	}

	@Override
	protected SslListener createSslListener() {
		int port = BUServer.isControlServer() ? 8083 : 8082;
		// ListenerOptions(0, 0) keeps the listener's thread defaults, and true makes every client
		// present a certificate.
		return newSslListener(port, KeyStores.getKeyStorePath(), new ListenerOptions(0, 0), true);
	}
}
