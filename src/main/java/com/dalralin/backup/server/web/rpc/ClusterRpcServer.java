package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.BUServer;
import com.dalralin.util.KeyStores;

import org.mortbay.Rb.Rib;
import org.mortbay.Rb.Rmb;
import org.mortbay.Rc.Ra.Rs;

/**
 * The cluster's RPC endpoint: ClusterRpcServlet on the SSL port and context that RpcClients connects to for
 * this server's role (8083 on the control server, 8082 on a worker or node), client certificates required.
 */
public class ClusterRpcServer extends RpcServer {

	public ClusterRpcServer() {
		super("cluster");
	}

	@Override
	protected Rs createServletHandler() {
		String context = BUServer.isControlServer() ? RpcClients.CONTROL_SERVER_CONTEXT : RpcClients.REMOTE_CONTEXT;
		Rs servletHandler = new Rs();
		// named by its context, as the web server names its servlet by its path
		servletHandler.Rb(context, context, ClusterRpcServlet.class.getName());
		return servletHandler;
	}

	@Override
	protected Rib createHttpListener() {
		return null;
	}

	@Override
	protected Rmb createSslListener() {
		int port = BUServer.isControlServer() ? 8083 : 8082;
		return newSslListener(port, KeyStores.getKeyStorePath(), new ListenerOptions(0, 0), true);
	}
}
