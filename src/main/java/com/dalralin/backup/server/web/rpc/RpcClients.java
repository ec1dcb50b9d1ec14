/*
 * Builds the XML-RPC clients used to reach the control server and remote peers over HTTPS, and
 * caches one of them. createClient takes its config from createConfig, installs RecordTypeFactory,
 * and uses an HTTPS transport whose socket factory comes from createSocketFactory, which loads the
 * key store through createKeyManagerFactory. getClient keeps one shared control-server client,
 * refreshes its config on each call, and setRpcEnabled switches it on or off. The get*Client
 * methods wrap a client in a ServiceClient with a numeric argument; remote and keyed clients are
 * built fresh on every call.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.util.KeyStores;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.web.SocketFactories.DelegatingSocketFactory;
import com.dalralin.util.xmlrpc.HttpsHostnameVerifier;
import com.dalralin.util.xmlrpc.ServiceClient;
import com.dalralin.util.xmlrpc.XmlRpcSun;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpsTransportFactory;

public class RpcClients {
	private static Logger logger = Logger.getLogger(RpcClients.class.getName());
	public static final int SECONDS_PER_DAY = 24 * 60 * 60;
	private static final boolean ENABLED = true;
	/**
	 * Reply timeout in milliseconds, read from a system property by Integer.getInteger and
	 * defaulting to 600000 (ten minutes) when that property is absent or not an integer.
	 */
	private static final int replyTimeout = Integer.getInteger(decode(toChars("")),
			600000);
	/**
	 * Shared control-server client, created lazily by getClient and touched only under the class
	 * lock held by getClient and setRpcEnabled.
	 */
	private static XmlRpcSun client = null;
	/**
	 * Last value given to setRpcEnabled, applied each time getClient returns the client, so a
	 * client created after disabling also starts disabled.
	 */
	private static boolean rpcEnabled = ENABLED;
	/**
	 * Read only when getClient first creates the shared client; when true, that client's config is
	 * replaced by createDefaultConfig right away.
	 */
	public static boolean secureConnection;

	// Strings are kept XOR-masked and unmasked once when the class loads.
	private static final String[] strings = new String[] {
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };

	/** The context of ClusterRpcServlet on the control server, and on a worker or node. */
	static final String CONTROL_SERVER_CONTEXT = strings[4];
	static final String REMOTE_CONTEXT = strings[15];

	/**
	 * Concatenates a prefix, the fragment chosen by secure, host, port and uri into one URL;
	 * secure does not change the port. A malformed result is rethrown as ServerException with the
	 * cause kept.
	 */
	public static URL buildUrl(String hostname, int port, String uri, boolean secure)
			throws ServerException {
		try {
			return new URL(strings[1] + (secure ? "" : "") + strings[2] + hostname + "" + port + uri);
		} catch (MalformedURLException e) {
			throw new ServerException(strings[3], e);
		}
	}

	public static XmlRpcClientConfigImpl createDefaultConfig(String hostname, int port, String uri,
			boolean requireClientCert) throws ServerException {
		return createConfig(hostname, port, uri, requireClientCert, replyTimeout);
	}

	public static XmlRpcClientConfigImpl createConfig(String hostname, int port, String uri,
			boolean requireClientCert, int replyTimeout) throws ServerException {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(buildUrl(hostname, port, uri, requireClientCert));
		if (logger.isDebugEnabled()) {
			logger.info(strings[13] + config.getServerURL());
		}

		// Every config carries the same fixed basic-auth user name and password; the password
		// entry is also the key store password used by the shorter socket factory overloads.
		config.setBasicUserName(strings[14]);
		config.setBasicPassword(strings[0]);

		// Extensions are on, so RecordTypeFactory serializes Records values instead of throwing,
		// and Long values keep their own type.
		config.setEnabledForExtensions(true);
		// A negative timeout such as -5 is clamped to 0, so the library never receives a negative
		// reply timeout.
		if (replyTimeout < 0) {
			replyTimeout = 0;
		}
		config.setReplyTimeout(replyTimeout);

		return config;
	}

	public static XmlRpcSun createClient(String hostname, int port, String uri,
			TrustManager trustManager) throws ServerException {
		// Overloads without replyTimeout use the property-derived default; the TrustManager
		// overloads build a socket factory from the default key store with client authentication
		// required.
		return createClient(hostname, port, uri, replyTimeout, createSocketFactory(trustManager));
	}

	public static XmlRpcSun createClient(String hostname, int port, String uri, int replyTimeout,
			TrustManager trustManager) throws ServerException {
		return createClient(hostname, port, uri, replyTimeout, createSocketFactory(trustManager));
	}

	public static XmlRpcSun createClient(String hostname, int port, String uri,
			SSLSocketFactory socketFactory) throws ServerException {
		return createClient(hostname, port, uri, replyTimeout, socketFactory);
	}

	public static XmlRpcSun createClient(String hostname, int port, String uri, int replyTimeout,
			SSLSocketFactory socketFactory) throws ServerException {
		// Here requireClientCert only picks the URL form; the TLS handshake is governed by the
		// given SSLSocketFactory.
		XmlRpcClientConfigImpl config = createConfig(hostname, port, uri, true, replyTimeout);
		XmlRpcSun xmlRpcClient = new XmlRpcSun();
		xmlRpcClient.setConfig(config);
		// The type factory is bound to this client as its controller, so every request on it uses
		// the Records and Long handling.
		xmlRpcClient.setTypeFactory(new RecordTypeFactory(xmlRpcClient));
		xmlRpcClient.setTransportFactory(new XmlRpcSunHttpsTransportFactory(xmlRpcClient, new HttpsHostnameVerifier(),
				socketFactory));

		return xmlRpcClient;
	}

	public synchronized static XmlRpcSun getClient() throws ServerException {

		// The cluster address is read on every call, and an existing client gets a fresh config
		// below, so a changed property takes effect on the next call.
		String clusterAddr = ClusterProperties.getInstance().getProperty(
				strings[11], null);
		// With no address configured the call fails before anything is created or cached.
		if (clusterAddr == null) {
			throw new ServerException(strings[12]);
		}
		String uri = CONTROL_SERVER_CONTEXT;
		if (client == null) {
			// The control server port is fixed at 8083, and PeerTrustManager(4, 2) stays the
			// server-certificate check for as long as this cached client lives.
			client = RpcClients.createClient(clusterAddr,
					8083, uri, new PeerTrustManager(4,
							2));
			client.setLabel(strings[12]);
			if (secureConnection){
				client.setConfig(createDefaultConfig(clusterAddr, 8083, uri, true));
			}
		} else {
			// A reused client gets only a new config; the transport and trust manager from its
			// first creation stay in place.
			client.setConfig(createDefaultConfig(clusterAddr, 8083, uri, true));
		}
		client.setEnabled(rpcEnabled);
		return client;
	}

	/**
	 * Stores the flag for clients created later and pushes it to the shared client if one exists.
	 * It is synchronized with getClient, so the two cannot interleave.
	 */
	public synchronized static void setRpcEnabled(boolean enabled) {
		rpcEnabled = enabled;
		if (client != null) {
			client.setEnabled(enabled);
		}
	}

	public static SSLSocketFactory createSocketFactory(TrustManager trustManager)
			throws ServerException {
		return createSocketFactory(trustManager, KeyStores.getKeyStorePath(),
				strings[0], true);
	}

	public static SSLSocketFactory createSocketFactory(TrustManager trustManager,
			boolean requireClientAuthentication) throws ServerException {
		return createSocketFactory(trustManager, KeyStores.getKeyStorePath(),
				strings[0], requireClientAuthentication);
	}

	public static SSLSocketFactory createSocketFactory(TrustManager trustManager,
			String keystoreFile, String keystorePassword) throws ServerException {
		return createSocketFactory(trustManager, keystoreFile, keystorePassword, true);
	}

	public static SSLSocketFactory createSocketFactory(TrustManager trustManager,
			String keystoreFile, String keystorePassword, boolean requireClientAuthentication)
			throws ServerException {
		try {
			SSLContext sslContext = SSLContext
					.getInstance(strings[9]);
			// A null trustManager leaves the array null, and SSLContext.init then falls back to
			// the platform's default trust managers.
			TrustManager[] trustManagers = null;
			if (trustManager != null) {
				trustManagers = new TrustManager[] { trustManager, };
			}
			KeyManagerFactory kmf = createKeyManagerFactory(keystoreFile, keystorePassword);
			sslContext.init(kmf.getKeyManagers(), trustManagers, new SecureRandom());
			if (logger.isDebugEnabled()) {
				logger.debug(strings[10]
						+ sslContext.getServerSessionContext().getSessionTimeout());
			}
			// The platform factory is wrapped together with the requireClientAuthentication flag,
			// which DelegatingSocketFactory receives.
			return new DelegatingSocketFactory(sslContext.getSocketFactory(),
					requireClientAuthentication);
		} catch (Exception e) {
			// Every failure, from an unknown protocol to an unreadable key store, surfaces as one
			// ServerException with the cause attached.
			throw new ServerException(strings[8], e);
		}
	}

	public static KeyManagerFactory createKeyManagerFactory() throws ServerException {
		return createKeyManagerFactory(KeyStores.getKeyStorePath(),
				strings[0]);
	}

	/**
	 * The store is loaded with the given password, and the factory is initialised with the same
	 * password, so the private keys inside must use the store password.
	 */
	public static KeyManagerFactory createKeyManagerFactory(String keystoreFile,
			String keystorePassword) throws ServerException {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(strings[7]);
			KeyStore ks = KeyStore.getInstance(strings[5]);
			File file = new File(keystoreFile);
			// try-with-resources closes the file stream even when loading fails.
			try (FileInputStream in = new FileInputStream(file)) {
				ks.load(in, keystorePassword.toCharArray());
			}
			kmf.init(ks, keystorePassword.toCharArray());
			return kmf;
		} catch (Exception e) {
			throw new ServerException(strings[6], e);
		}
	}

	public static ServiceClient getServiceClient() throws ServerException {
		return new ServiceClient(getClient());
	}

	/**
	 * Each typed accessor wraps the shared client in a ServiceClient with its own number and turns
	 * ServerException into the caller's domain exception.
	 */
	public static ServiceClient getOmClient() throws OMException {
		try {
			return new ServiceClient(getClient(), 12);
		} catch (ServerException e) {
			throw new OMException(e);
		}
	}

	public static ServiceClient getKeyClient() throws KeyException {
		try {
			return new ServiceClient(getClient(), 1);
		} catch (ServerException e) {
			throw new KeyException(e);
		}
	}

	public static ServiceClient getCronClient() throws CronException {
		try {
			return new ServiceClient(getClient(), 13);
		} catch (ServerException e) {
			throw new CronException(e);
		}
	}

	public static ServiceClient getServerClient() throws ServerException {
		return new ServiceClient(getClient(), 14);
	}

	/**
	 * Remote peers use port 8082 and a new uncached client on each call, trusted through
	 * PeerTrustManager(2, 0) instead of the shared client's settings.
	 */
	public static ServiceClient getRemoteClient(String remoteAddr) throws ServerException {

		String uri = REMOTE_CONTEXT;
		XmlRpcSun client = RpcClients.createClient(remoteAddr, 8082,
				uri, new PeerTrustManager(2, 0));
		return new ServiceClient(client, 15);
	}

	/**
	 * Builds a new uncached client whose server certificate is checked by PublicKeyTrustManager
	 * against the given key; getPeerKeyClient follows the same steps.
	 */
	public static ServiceClient getKeyedClient(String clusterAddress, PublicKey key) throws ServerException {

		String uri = CONTROL_SERVER_CONTEXT;
		XmlRpcSun client = RpcClients.createClient(clusterAddress, 8083, uri,
				new PublicKeyTrustManager(6, key));
		return new ServiceClient(client, 14);
	}

	public static ServiceClient getPeerKeyClient(String clusterAddress, PublicKey key) throws ServerException
	{
		String uri = CONTROL_SERVER_CONTEXT;
		XmlRpcSun client = RpcClients.createClient(clusterAddress, 8083, uri, new PublicKeyTrustManager(6, key));
		return new ServiceClient(client, 14);
	}

	/**
	 * A single-character input gets an extra XOR with 0x3e before decode; inputs of any other
	 * length pass through unchanged.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x3e;
		}
		return chars;
	}

	/**
	 * XORs each char in place with a key that cycles every five positions, then interns the
	 * result.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? 20
					: ((i % 5 == 1) ? 58 : ((i % 5 == 2) ? 110
							: ((i % 5 == 3) ? 6 : 62)))));
		}
		return new String(chars).intern();
	}
}
