package com.dalralin.backup.server.web;

import javax.servlet.http.HttpServlet;

/**
 * The servlet of the web UI, registered by class name in WebServer's servlet context.
 */
public class R1Servlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
}
