package org.mortbay.Rb;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpListener;
import org.mortbay.http.HttpServer;

/**
 * Stand-in for a renamed embedded web server class: the server that holds listeners and contexts.
 * Hands on to Jetty 5.1 org.mortbay.http.HttpServer.
 */
public class Rhb extends HttpServer {

	public void Ra(HttpListener listener) {
		addListener(listener);
	}

	public void Rb(HttpListener listener) {
		removeListener(listener);
	}

	public Rgb Rb(String contextPath) {
		Rgb context = new Rgb();
		context.Rb(contextPath);
		addContext(context);
		return context;
	}

	public void Ra(HttpContext context) {
		addContext(context);
	}

	public void Ra() throws Exception {
		start();
	}

	public void Rb_3() throws InterruptedException {
		stop();
	}
}
