package org.mortbay.Rb.Rb;

import org.mortbay.http.handler.ForwardHandler;

/**
 * Stand-in for a renamed embedded web server class: the handler forwarding request paths to others.
 * Hands on to Jetty 5.1 org.mortbay.http.handler.ForwardHandler.
 */
public class Re extends ForwardHandler {

	public void Ra(String pathSpec, String newPath) {
		addForward(pathSpec, newPath);
	}

	public void Rb_4(String newPath) {
		setRootForward(newPath);
	}

	public void Ra(boolean handleQueries) {
		setHandleQueries(handleQueries);
	}
}
