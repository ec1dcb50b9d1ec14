/*
 * Adds nothing to Jetty's ErrorPageHandler but a serial version id, so every error page comes from
 * the inherited behaviour.
 */
package com.dalralin.backup.server.web.handler;

import org.mortbay.http.handler.ErrorPageHandler;

/**
 * Renders the error pages of a web server context (stored as a context attribute by WebServer).
 */
public class ErrorHandler extends ErrorPageHandler {
	private static final long serialVersionUID = 1L;
}
