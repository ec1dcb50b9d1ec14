/*
 * Exercises two connect helpers against loopback ServerSockets bound to free ports.
 * SocketConnector.connect is checked for a blocking connection that the server really accepts, and
 * SocketConnector2.connect for a timeout and for a refused connection. The timeout case fills the
 * server's backlog with non-blocking connects that are never accepted, so the next attempt gets no
 * answer. Every socket opened is closed in a finally block so that no port stays bound into the
 * next test.
 */
package com.dalralin.backup.server.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SocketConnectorTest {
	private final InetAddress loopback = InetAddress.getLoopbackAddress();

	@Test
	public void connectsToALoopbackServer() throws Exception {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the test off the
		// network.
		ServerSocket server = new ServerSocket(0, 5, loopback);
		try {
			SocketChannel channel = SocketConnector.connect(loopback.getHostAddress(), server.getLocalPort(), 2000);
			Socket accepted = server.accept();
			assertTrue(channel.isConnected());
			assertTrue(channel.isBlocking());
			// The client's local port equals the accepted socket's remote port, which proves that
			// the accept returned this channel's connection and not some other one.
			assertEquals(channel.socket().getLocalPort(), accepted.getPort());
			channel.close();
			accepted.close();
		} finally {
			server.close();
		}
	}

	@Test
	public void timesOutWhenTheServerDoesNotAnswer() throws Exception {
		// a server that never accepts: once its backlog is full, further connects hang
		ServerSocket server = new ServerSocket(0, 1, loopback);
		List<SocketChannel> pending = new ArrayList<SocketChannel>();
		try {
			// Eight connects give a wide margin over the requested backlog of 1, because
			// ServerSocket may treat the backlog only as a hint.
			for (int i = 0; i < 8; i++) {
				SocketChannel c = SocketChannel.open();
				c.configureBlocking(false);
				c.connect(new InetSocketAddress(loopback, server.getLocalPort()));
				pending.add(c);
			}
			long start = System.currentTimeMillis();
			try {
				SocketConnector2.connect(loopback, server.getLocalPort(), 300);
				fail("connected to a full backlog");
			} catch (InterruptedIOException e) {
				long waited = System.currentTimeMillis() - start;
				// The lower bound shows that the 300 ms timeout was honoured. The 3000 ms upper
				// bound leaves slack for a slow machine but still fails a connect that ignores its
				// timeout.
				assertTrue(String.valueOf(waited), waited >= 300 && waited < 3000);
			}
		} finally {
			for (SocketChannel c : pending) {
				c.close();
			}
			server.close();
		}
	}

	@Test(expected = ConnectException.class)
	public void reportsARefusedConnection() throws Exception {
		// Binding and then closing a server yields a port with no listener, so the connect is
		// refused at once and its 5000 ms timeout never comes into play.
		ServerSocket server = new ServerSocket(0, 1, loopback);
		int port = server.getLocalPort();
		server.close();
		SocketConnector2.connect(loopback, port, 5000);
	}
}
