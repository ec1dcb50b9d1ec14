package com.dalralin.backup.server.web.rpc;

import org.apache.log4j.Logger;
import org.mortbay.Rb.Rgb;
import org.mortbay.Rb.Rhb;
import org.mortbay.Rb.Rib;
import org.mortbay.Rb.Rmb;
import org.mortbay.Rc.Ra.Rs;

/**
 * An embedded web server for one RPC servlet. A subclass gives the servlet handler and the plain and SSL
 * listeners (a listener may be null); start() serves them from the root context, stop() ends it.
 */
public abstract class RpcServer {
	private static Logger logger = Logger.getLogger(RpcServer.class.getName());

	private final String name;
	private Rhb server;

	protected RpcServer(String name) {
		this.name = name;
	}

	protected abstract Rs createServletHandler();

	protected abstract Rib createHttpListener();

	protected abstract Rmb createSslListener();

	public synchronized void start() throws Exception {
		Rhb newServer = new Rhb();
		Rib httpListener = createHttpListener();
		if (httpListener != null) {
			newServer.Ra(httpListener);
		}
		Rmb sslListener = createSslListener();
		if (sslListener != null) {
			newServer.Ra(sslListener);
		}
		Rgb context = newServer.Rb("/");
		context.Ra(createServletHandler());
		newServer.Ra();
		server = newServer;
		logger.info("RPC server " + name + " started");
	}

	public synchronized void stop() {
		if (server == null) {
			return;
		}
		try {
			server.Rb_3();
		} catch (InterruptedException e) {
			logger.warn("RPC server " + name + " interrupted while stopping");
		}
		server = null;
	}

	protected Rib newHttpListener(int port) {
		Rib listener = new Rib();
		listener.Ra(port);
		return listener;
	}

	protected Rmb newSslListener(int port, String keyStore, ListenerOptions options, boolean needClientAuth) {
		Rmb listener = new Rmb();
		listener.Ra(port);
		listener.Ri(keyStore);
		if (options.getMinThreads() > 0) {
			listener.Rb(options.getMinThreads());
		}
		if (options.getMaxThreads() > 0) {
			listener.Rc(options.getMaxThreads());
		}
		listener.setNeedClientAuth(needClientAuth);
		return listener;
	}
}
