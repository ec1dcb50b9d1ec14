package com.dalralin.backup.server.cluster.monitor;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.web.rpc.ClusterRpcServlet;
import com.dalralin.backup.server.web.rpc.test.Echo;
import com.dalralin.util.uuid.UUID;

import java.net.InetAddress;
import java.net.URL;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.util.ClientFactory;
import org.apache.xmlrpc.webserver.ServletWebServer;
import org.junit.Test;

/** A node's status from its cluster RPC endpoint's echo, on this machine's loopback address. */
public class ClusterMonitorTest {

	@Test
	public void aNodeIsUpWhileItEchoesAndDownWhenItCannotBeReached() throws Exception {
		ServletWebServer server = new ServletWebServer(new ClusterRpcServlet(), 0, InetAddress.getLoopbackAddress());
		server.start();
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:" + server.getPort() + "/"));
		config.setBasicUserName("");
		config.setBasicPassword("");
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		Echo echo = (Echo) new ClientFactory(client).newInstance(Echo.class);
		ClusterNode node = new ClusterNode(new UUID(1, 2)) {
		};
		ClusterMonitor monitor = new ClusterMonitor();
		assertEquals("Unknown", monitor.getClusterNodeStatus(node).getStatusAsString());

		monitor.check(node, echo);
		assertEquals("Up", monitor.getClusterNodeStatus(node).getStatusAsString());

		server.shutdown();
		monitor.check(node, echo);
		assertEquals("Down", monitor.getClusterNodeStatus(node).getStatusAsString());
	}
}
