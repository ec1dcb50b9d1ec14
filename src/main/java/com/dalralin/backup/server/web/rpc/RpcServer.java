/*
 * Wraps the lifecycle of a Jetty HttpServer. start asks the subclass for listeners and a servlet
 * handler, builds a fresh server with them under the root context, and starts it; stop stops the
 * server and forgets it. Both methods are synchronized on the instance, so a start and a stop
 * never interleave. newHttpListener and newSslListener are helpers that subclasses use to build
 * their listeners.
 */
package com.dalralin.backup.server.web.rpc;

import org.apache.log4j.Logger;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.ServletHandler;

/**
 * An embedded web server for one RPC servlet. A subclass gives the servlet handler and the plain and SSL
 * listeners (a listener may be null); start() serves them from the root context, stop() ends it.
 */
public abstract class RpcServer {
	private static Logger logger = Logger.getLogger(RpcServer.class.getName());

	private final String name;
	/**
	 * Set only after a successful start and reset to null by stop, so null means not running.
	 */
	private HttpServer server;

	protected RpcServer(String name) {
		this.name = name;
	}

	protected abstract ServletHandler createServletHandler();

	protected abstract SocketListener createHttpListener();

	protected abstract SslListener createSslListener();

	public synchronized void start() throws Exception {
		HttpServer newServer = new HttpServer();
		SocketListener httpListener = createHttpListener();
		// Each listener is optional, and if both are null the server starts with no listener at
		// all.
		if (httpListener != null) {
			newServer.addListener(httpListener);
		}
		SslListener sslListener = createSslListener();
		if (sslListener != null) {
			newServer.addListener(sslListener);
		}
		// The handler sits at the root context, so the servlet's own path spec decides which
		// requests it receives.
		HttpContext context = newServer.addContext("/");
		context.addHandler(createServletHandler());
		newServer.start();
		// Assigned only once newServer.start() returns, so a start that throws leaves the field as
		// it was.
		server = newServer;
		logger.info("RPC server " + name + " started");
	}

	public synchronized void stop() {
		// Stopping a server that never started, or stopping twice, does nothing.
		if (server == null) {
			return;
		}
		try {
			server.stop();
		} catch (InterruptedException e) {
			logger.warn("RPC server " + name + " interrupted while stopping");
		}
		// Cleared even after an interrupt, so a later stop returns at once.
		server = null;
	}

	/**
	 * A plain listener on the given port, with Jetty's other defaults.
	 */
	protected SocketListener newHttpListener(int port) {
		SocketListener listener = new SocketListener();
		listener.setPort(port);
		return listener;
	}

	/**
	 * Thread limits above 0 override the defaults, and needClientAuth makes the handshake require
	 * a client certificate.
	 */
	protected SslListener newSslListener(int port, String keyStore, ListenerOptions options, boolean needClientAuth) {
		SslListener listener = new SslListener();
		listener.setPort(port);
		listener.setKeystore(keyStore);
		if (options.getMinThreads() > 0) {
			listener.setMinThreads(options.getMinThreads());
		}
		if (options.getMaxThreads() > 0) {
			listener.setMaxThreads(options.getMaxThreads());
		}
		listener.setNeedClientAuth(needClientAuth);
		return listener;
	}
}
