package org.mortbay.Rb.Rb;

import org.mortbay.http.handler.ResourceHandler;

/**
 * Stand-in for a renamed embedded web server class: the handler serving static files of a context.
 * Hands on to Jetty 5.1 org.mortbay.http.handler.ResourceHandler.
 */
public class Rm extends ResourceHandler {

	public void Ra(boolean dirAllowed) {
		setDirAllowed(dirAllowed);
	}
}
