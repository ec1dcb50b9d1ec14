package org.mortbay.Rb;

import org.mortbay.http.SslListener;

/**
 * Stand-in for a renamed embedded web server class: the SSL listener, with the same calls as the
 * plain listener Rib plus keystore and cipher settings. Hands on to Jetty 5.1 org.mortbay.http.SslListener.
 */
public class Rmb extends SslListener {

	public void Ra(int port) {
		setPort(port);
	}

	public void Rb(int minimumThreads) {
		setMinThreads(minimumThreads);
	}

	public void Rc(int maximumThreads) {
		setMaxThreads(maximumThreads);
	}

	public void Rb(String scheme) {
		setDefaultScheme(scheme);
	}

	public void Ri(String keystore) {
		setKeystore(keystore);
	}

	public void Rj(String keystoreType) {
		setKeystoreType(keystoreType);
	}

	public void Ra(String[] cipherSuites) {
		setCipherSuites(cipherSuites);
	}

	public void Ra() throws Exception {
		start();
	}

	public void Rb_3() throws InterruptedException {
		stop();
	}

	public int Rc_3() {
		return getPort();
	}
}
