/*
 * Runs the cluster RPC servlet in an XML-RPC web server on the loopback address and calls it
 * through client proxies. It also lists which handlers the servlet registers for each server role.
 * Each test starts a fresh server on port 0, so the socket gets a free port, and afterwards the
 * server is shut down and the static BUServer role is reset to null. Handlers are compared by the
 * name of their interface class. The last test checks the two trust managers for peer certificates
 * against one self-signed certificate.
 */
package com.dalralin.backup.server.web.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cluster.client.ClusterNodeClient;
import com.dalralin.backup.server.cluster.client.ControlServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cron.client.CrontabClient;
import com.dalralin.backup.server.web.rpc.test.Echo;

import java.io.ByteArrayInputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.TreeSet;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.util.ClientFactory;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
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
		BUServer.setRole(null);
	}

	/** The handlers that the servlet registers for a server of the given role. */
	private static Set<String> handlers(String role) throws Exception {
		// The role is set before newXmlRpcHandlerMapping is called, because the mapping that call
		// builds depends on the role at that moment.
		BUServer.setRole(role);
		Set<String> handlers = new TreeSet<String>();
		for (String method : ((PropertyHandlerMapping) new ClusterRpcServlet().newXmlRpcHandlerMapping()).getListMethods()) {
			// Listed methods are named after the handler, followed by a dot and the method name.
			// Cutting at the last dot leaves the handler, so the echo method of the test Echo
			// interface yields the Echo class name.
			handlers.add(method.substring(0, method.lastIndexOf('.')));
		}
		return handlers;
	}

	private static Set<String> names(Class... types) {
		Set<String> names = new TreeSet<String>();
		for (Class type : types) {
			names.add(type.getName());
		}
		return names;
	}

	private ClientFactory client(String user, String password) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		// The URL uses the port the server actually bound, since it was started on port 0.
		config.setServerURL(new URL("http://127.0.0.1:" + server.getPort() + "/"));
		config.setBasicUserName(user);
		config.setBasicPassword(password);
		config.setEnabledForExtensions(true);
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		client.setTypeFactory(new RecordTypeFactory(client));
		// ClientFactory turns the configured client into dynamic proxies for the handler
		// interfaces, so each call below is an HTTP request carrying the basic credentials set
		// here.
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
			// The refusal arrives as an XmlRpcException, which Echo.echo does not declare, so the
			// dynamic proxy wraps it in an UndeclaredThrowableException.
			echo.echo("ping");
			fail();
		} catch (UndeclaredThrowableException e) {
			assertTrue(e.getCause() instanceof XmlRpcException);
		}
	}

	@Test
	public void aStandaloneServerServesNoWorkerCalls() throws Exception {
		// No role has been set in this test, so the server has no WorkerServerClient handler to
		// answer this call.
		WorkerServerClient worker = (WorkerServerClient) client("", "").newInstance(WorkerServerClient.class);
		try {
			worker.pathExists("/");
			fail();
		} catch (UndeclaredThrowableException e) {
			assertTrue(e.getCause() instanceof XmlRpcException);
		}
	}

	@Test
	public void aControlServerServesTheClusterButNoNodeCalls() throws Exception {
		Set<String> handlers = handlers("control");
		// containsAll allows a control server to register more than these three handlers; only the
		// two node-side handlers are ruled out.
		assertTrue(handlers.containsAll(names(Echo.class, ControlServerClient.class, CrontabClient.class)));
		assertFalse(handlers.contains(WorkerServerClient.class.getName()));
		assertFalse(handlers.contains(ClusterNodeClient.class.getName()));
	}

	@Test
	public void aWorkerServesWorkerAndNodeCalls() throws Exception {
		// The whole set is compared, so a worker must register exactly these three handlers and no
		// others.
		assertEquals(names(Echo.class, WorkerServerClient.class, ClusterNodeClient.class), handlers("worker"));
	}

	@Test
	public void aNodeServesNodeCallsOnly() throws Exception {
		assertEquals(names(Echo.class, ClusterNodeClient.class), handlers("node"));
	}

	/** A self-signed node certificate, valid until 2126, that no trust store holds. */
	private static final String SELF_SIGNED =
			"-----BEGIN CERTIFICATE-----\n"
			+ "MIIBNjCB3aADAgECAggFn79KfhkijzAKBggqhkjOPQQDAjAPMQ0wCwYDVQQDEwRu\n"
			+ "b2RlMCAXDTI2MTIxODA0NDI1NFoYDzIxMjYxMTI0MDQ0MjU0WjAPMQ0wCwYDVQQD\n"
			+ "EwRub2RlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBi5HLHZklzsO6knLWOQi\n"
			+ "fy8k0f+i4isgJ4gn4vVv+eTOCe3Um1zxQgrcAjy9Z0W383FxeyHgPZOV+YsTgBJV\n"
			+ "w6MhMB8wHQYDVR0OBBYEFENaSLrv9MGAxNMLjbiC/zAC6EkOMAoGCCqGSM49BAMC\n"
			+ "A0gAMEUCIQClsEVggCUlpp4d8r/DbFhY9HioyPn8F7rr4g8B9CXZNgIgNXb9qOsv\n"
			+ "9TMxe1THNeorJy1afLDFsSpulx7BGkCus+U=\n"
			+ "-----END CERTIFICATE-----\n";

	@Test
	public void aSelfSignedPeerOutsideTheTrustStoreIsTrustedOnlyByItsExpectedKey() throws Exception {
		X509Certificate[] chain = { (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(SELF_SIGNED.getBytes("US-ASCII"))) };
		PeerTrustManager trust = new PeerTrustManager(4, 2);
		try {
			// Both the server-side check here and the client-side check below refuse the chain.
			trust.checkServerTrusted(chain, "ECDHE_ECDSA");
			fail();
		} catch (CertificateException expected) {
		}
		try {
			trust.checkClientTrusted(chain, "EC");
			fail();
		} catch (CertificateException expected) {
		}
		// Pinned to this certificate's own public key, PublicKeyTrustManager accepts the same
		// chain, so getting past this line without an exception is the assertion.
		new PublicKeyTrustManager(6, chain[0].getPublicKey()).checkServerTrusted(chain, "ECDHE_ECDSA");
	}
}
