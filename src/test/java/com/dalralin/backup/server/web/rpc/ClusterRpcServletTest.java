package com.dalralin.backup.server.web.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.web.rpc.test.Echo;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.util.ClientFactory;
import org.apache.xmlrpc.webserver.ServletWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The cluster's RPC endpoint on this machine's loopback address. */
public class ClusterRpcServletTest {
	private ServletWebServer server;

	@Before
	public void startEndpoint() throws Exception {
		server = new ServletWebServer(new ClusterRpcServlet(), 0, InetAddress.getLoopbackAddress());
		server.start();
	}

	@After
	public void stopEndpoint() {
		server.shutdown();
	}

	private ClientFactory client(String user, String password) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:" + server.getPort() + "/"));
		config.setBasicUserName(user);
		config.setBasicPassword(password);
		config.setEnabledForExtensions(true);
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		client.setTypeFactory(new RecordTypeFactory(client));
		return new ClientFactory(client);
	}

	@Test
	public void echoAnswersWithTheClusterCredentials() throws Exception {
		Echo echo = (Echo) client("", "").newInstance(Echo.class);
		assertEquals("ping", echo.echo("ping"));
	}

	@Test
	public void otherCredentialsAreRefused() throws Exception {
		Echo echo = (Echo) client("admin", "secret").newInstance(Echo.class);
		try {
			echo.echo("ping");
			fail();
		} catch (UndeclaredThrowableException e) {
			assertTrue(e.getCause() instanceof XmlRpcException);
		}
	}

	@Test
	public void aStandaloneServerServesNoWorkerCalls() throws Exception {
		WorkerServerClient worker = (WorkerServerClient) client("", "").newInstance(WorkerServerClient.class);
		try {
			worker.pathExists("/");
			fail();
		} catch (UndeclaredThrowableException e) {
			assertTrue(e.getCause() instanceof XmlRpcException);
		}
	}
}
