package org.mortbay.Rb;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpHandler;

/**
 * Stand-in for a renamed embedded web server class: a context (path, resource base, handlers,
 * attributes). Hands on to Jetty 5.1 org.mortbay.http.HttpContext.
 */
public class Rgb extends HttpContext {

	public void Rb(String contextPath) {
		setContextPath(contextPath);
	}

	public void Rr(String resourceBase) {
		setResourceBase(resourceBase);
	}

	public void Ra(HttpHandler handler) {
		addHandler(handler);
	}

	public void Ra(String name, Object value) {
		setAttribute(name, value);
	}

	/** Serves the context's resources from the shared resource settings. */
	public void Ra(Rz resources) {
		setBaseResource(resources.getBaseResource());
		setMaxCacheSize(resources.getMaxCacheSize());
	}
}
