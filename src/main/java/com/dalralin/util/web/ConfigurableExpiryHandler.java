/*
 * A Jetty handler that adds one Cache-Control field per configured directive to every response it
 * sees, using addField so each directive becomes its own field. It does not mark the request
 * handled, so the context's later handlers still serve it.
 */
package com.dalralin.util.web;

import java.io.IOException;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * Puts the given cache-control directives on every response of its context, then lets the next
 * handler serve the request.
 */
public class ConfigurableExpiryHandler extends AbstractHttpHandler {
	private static final long serialVersionUID = 1L;
	private String[] directives;

	public ConfigurableExpiryHandler(String[] directives) {
		this.directives = directives;
	}

	public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response) throws IOException {
		for (int i = 0; i < directives.length; i++) {
			response.addField("Cache-Control", directives[i]);
		}
	}
}
