package org.mortbay.Rb;

import org.mortbay.http.SocketListener;

/**
 * Stand-in for a renamed embedded web server class: the plain HTTP listener.
 * Hands on to Jetty 5.1 org.mortbay.http.SocketListener.
 */
public class Rib extends SocketListener {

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
