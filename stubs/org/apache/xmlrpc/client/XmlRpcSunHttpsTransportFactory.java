package org.apache.xmlrpc.client;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in: an HTTPS transport factory that the cluster's RPC clients expect in this package, which
 * Apache XML-RPC 3.1.3 does not ship. It hands on to the library's transport over the JDK's URL
 * connection and gives each HTTPS connection the caller's socket factory and host name check.
 */
public class XmlRpcSunHttpsTransportFactory extends XmlRpcTransportFactoryImpl {
	private final HostnameVerifier hostnameVerifier;
	private final SSLSocketFactory socketFactory;

	public XmlRpcSunHttpsTransportFactory(XmlRpcClient client, HostnameVerifier hostnameVerifier,
			SSLSocketFactory socketFactory) {
		super(client);
		this.hostnameVerifier = hostnameVerifier;
		this.socketFactory = socketFactory;
	}

	public XmlRpcTransport getTransport() {
		return new XmlRpcSunHttpTransport(getClient()) {
			@Override
			protected URLConnection newURLConnection(URL url) throws IOException {
				URLConnection connection = super.newURLConnection(url);
				if (connection instanceof HttpsURLConnection) {
					((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
					((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
				}
				return connection;
			}
		};
	}
}
