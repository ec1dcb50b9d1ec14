package com.dalralin.backup.server.web.rpc;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** Trusts only the peer whose certificate carries the given public key. */
public class PublicKeyTrustManager extends PeerTrustManager {
	private final PublicKey key;

	public PublicKeyTrustManager(int role, PublicKey key) {
		super(role, 0);
		this.key = key;
	}

	@Override
	protected void checkChain(X509Certificate[] chain) throws CertificateException {
		super.checkChain(chain);
		if (!chain[0].getPublicKey().equals(key)) {
			throw new CertificateException("The peer's key is not the expected key");
		}
	}

	/** The expected key is the trust: no trust store is asked. */
	@Override
	protected void checkIssuer(X509Certificate[] chain, String authType, boolean client) {
	}
}
