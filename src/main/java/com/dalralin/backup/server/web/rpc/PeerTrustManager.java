/*
 * Implements the JSSE trust callbacks with one check used for both directions. checkChain refuses
 * a missing or empty chain, then requires every certificate in it to be within its validity dates.
 * Otherwise it throws the standard expired or not-yet-valid exception.
 */
package com.dalralin.backup.server.web.rpc;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust of the cluster's RPC connections to the other nodes: each node presents its own certificate,
 * which must be valid now. The two numbers are those the caller names the connection with (role and
 * slot), kept for the messages.
 */
public class PeerTrustManager implements X509TrustManager {
	/**
	 * Role and slot appear only in the message for an empty chain.
	 */
	protected final int role;
	protected final int slot;

	public PeerTrustManager(int role, int slot) {
		this.role = role;
		this.slot = slot;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		checkChain(chain);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		checkChain(chain);
	}

	/**
	 * Subclasses override this and call it first, as PublicKeyTrustManager does, so after it
	 * returns chain[0] is known to exist.
	 */
	protected void checkChain(X509Certificate[] chain) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new CertificateException("No certificate from the peer (" + role + "/" + slot + ")");
		}
		for (X509Certificate certificate : chain) {
			certificate.checkValidity();
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
