/*
 * Holds socket factories for the RPC clients and cannot itself be instantiated. Its
 * DelegatingSocketFactory passes every cipher-suite query and socket creation to a wrapped
 * SSLSocketFactory, and each socket it creates goes through prepare before it is returned, which
 * turns on the need for client authentication when the flag was given.
 */
package com.dalralin.util.web;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factories of the RPC clients.
 */
public class SocketFactories {
	private SocketFactories() {
	}

	/**
	 * Hands each call on to an SSL socket factory, and asks each socket it makes to need client
	 * authentication when requireClientAuth is set.
	 */
	public static class DelegatingSocketFactory extends SSLSocketFactory {
		private final SSLSocketFactory factory;
		private final boolean requireClientAuth;

		public DelegatingSocketFactory(SSLSocketFactory factory, boolean requireClientAuth) {
			this.factory = factory;
			this.requireClientAuth = requireClientAuth;
		}

		/**
		 * setNeedClientAuth exists only on SSL sockets, so a returned socket that is not an
		 * SSLSocket passes through unchanged; the setting is made before the socket is handed back
		 * and used.
		 */
		private Socket prepare(Socket socket) {
			if (requireClientAuth && socket instanceof SSLSocket) {
				((SSLSocket) socket).setNeedClientAuth(true);
			}
			return socket;
		}

		public String[] getDefaultCipherSuites() {
			return factory.getDefaultCipherSuites();
		}

		public String[] getSupportedCipherSuites() {
			return factory.getSupportedCipherSuites();
		}

		public Socket createSocket() throws IOException {
			return prepare(factory.createSocket());
		}

		/**
		 * This layered form wraps an already connected plain socket in SSL, and it goes through
		 * prepare like every other creation method.
		 */
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return prepare(factory.createSocket(socket, host, port, autoClose));
		}

		public Socket createSocket(String host, int port) throws IOException {
			return prepare(factory.createSocket(host, port));
		}

		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return prepare(factory.createSocket(host, port, localHost, localPort));
		}

		public Socket createSocket(InetAddress host, int port) throws IOException {
			return prepare(factory.createSocket(host, port));
		}

		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return prepare(factory.createSocket(address, port, localAddress, localPort));
		}
	}
}
