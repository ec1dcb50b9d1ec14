package com.dalralin.backup.server.web.rpc;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust of the cluster's RPC connections to the other nodes: each node presents its own certificate,
 * which must be valid now and lead to one that the JVM's trust store holds: the trust that the cluster's
 * listener (an SslListener with no trust managers of its own) asks of the nodes that connect to it.
 * The two numbers are those the caller names the connection with (role and slot), kept for the messages.
 */
public class PeerTrustManager implements X509TrustManager {
	protected final int role;
	protected final int slot;

	public PeerTrustManager(int role, int slot) {
		this.role = role;
		this.slot = slot;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		checkChain(chain);
		checkIssuer(chain, authType, true);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		checkChain(chain);
		checkIssuer(chain, authType, false);
	}

	protected void checkChain(X509Certificate[] chain) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new CertificateException("No certificate from the peer (" + role + "/" + slot + ")");
		}
		for (X509Certificate certificate : chain) {
			certificate.checkValidity();
		}
	}

	/** Hands the chain to the JVM's own X509 trust manager. */
	protected void checkIssuer(X509Certificate[] chain, String authType, boolean client) throws CertificateException {
		X509TrustManager trusted = null;
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					trusted = (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException("No trust store to check the peer (" + role + "/" + slot + ")", e);
		}
		if (trusted == null) {
			throw new CertificateException("No trust store to check the peer (" + role + "/" + slot + ")");
		}
		if (client) {
			trusted.checkClientTrusted(chain, authType);
		} else {
			trusted.checkServerTrusted(chain, authType);
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
