/*
 * Drives ClusterMonitor.check against a real XML-RPC Echo endpoint served by ClusterRpcServlet,
 * and again after that server stops. The node's status is read after each check. Recovery attempts
 * are counted from the monitor's log4j messages, so the test depends on that message's wording.
 * The capturing appender is attached to the monitor's logger at the start and taken off at the
 * end.
 */
package com.dalralin.backup.server.cluster.monitor;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.web.rpc.ClusterRpcServlet;
import com.dalralin.backup.server.web.rpc.test.Echo;
import com.dalralin.util.uuid.UUID;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.util.ClientFactory;
import org.apache.xmlrpc.webserver.ServletWebServer;
import org.junit.Test;

/** A node's status from its cluster RPC endpoint's echo, on this machine's loopback address. */
public class ClusterMonitorTest {

	/** What the monitor logs; a recovery of the node's task runs stops on the database and is logged. */
	private final List<String> logged = new ArrayList<String>();
	/**
	 * Keeps each rendered message; no layout is needed because only the message text is kept.
	 */
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			logged.add(event.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	@Test
	public void aNodeIsUpWhileItEchoesAndDownWhenItCannotBeReached() throws Exception {
		Logger.getLogger(ClusterMonitor.class).addAppender(appender);
		// Port 0 lets the system pick a free port, which getPort reads back for the URL.
		ServletWebServer server = new ServletWebServer(new ClusterRpcServlet(), 0, InetAddress.getLoopbackAddress());
		server.start();
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:" + server.getPort() + "/"));
		// Basic auth is sent with an empty user name and password.
		config.setBasicUserName("");
		config.setBasicPassword("");
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		// A dynamic proxy: each Echo call becomes an XML-RPC request to the server above.
		Echo echo = (Echo) new ClientFactory(client).newInstance(Echo.class);
		// An empty anonymous subclass of ClusterNode with a fixed UUID.
		ClusterNode node = new ClusterNode(new UUID(1, 2)) {
		};
		ClusterMonitor monitor = new ClusterMonitor();
		// A node that was never checked reports Unknown.
		assertEquals("Unknown", monitor.getClusterNodeStatus(node).getStatusAsString());

		monitor.check(node, echo);
		assertEquals("Up", monitor.getClusterNodeStatus(node).getStatusAsString());
		assertEquals(0, recoveries());

		// After shutdown the proxy's calls fail, which the monitor reads as Down and answers with
		// one recovery attempt.
		server.shutdown();
		monitor.check(node, echo);
		assertEquals("Down", monitor.getClusterNodeStatus(node).getStatusAsString());
		assertEquals(1, recoveries());
		// still down at the next check: its task runs are not taken over again
		monitor.check(node, echo);
		assertEquals(1, recoveries());
		Logger.getLogger(ClusterMonitor.class).removeAppender(appender);
	}

	/**
	 * Counts captured messages that start with the recovery failure text; if that message is
	 * reworded this returns 0.
	 */
	private int recoveries() {
		int n = 0;
		for (String message : logged) {
			if (message.startsWith("Cannot recover the task runs of cluster node"))
				n++;
		}
		return n;
	}
}
