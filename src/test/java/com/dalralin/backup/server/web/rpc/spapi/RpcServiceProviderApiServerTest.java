package com.dalralin.backup.server.web.rpc.spapi;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.UnknownHostException;

import org.junit.Test;
import org.mortbay.http.SocketListener;

/**
 * The API server registers its servlet under a hidden (empty) name, which the web server refuses, so the
 * server does not start.
 */
public class RpcServiceProviderApiServerTest {

	private static class LoopbackServer extends RpcServiceProviderApiServer {
		@Override
		protected SocketListener createHttpListener() {
			SocketListener listener = newHttpListener(0);
			try {
				listener.setHost("127.0.0.1");
			} catch (UnknownHostException e) {
				throw new IllegalStateException(e);
			}
			return listener;
		}
	}

	@Test
	public void apiServerStopsOnItsHiddenServletName() throws Exception {
		LoopbackServer server = new LoopbackServer();
		try {
			server.start();
			fail("the servlet name is empty");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("No name"));
		} finally {
			server.stop();
		}
	}
}
