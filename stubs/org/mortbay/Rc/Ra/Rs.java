package org.mortbay.Rc.Ra;

import org.mortbay.jetty.servlet.AbstractSessionManager;
import org.mortbay.jetty.servlet.ServletHandler;

/**
 * Stand-in for a renamed embedded web server class: the servlet handler with its session settings.
 * Hands on to Jetty 5.1 org.mortbay.jetty.servlet.ServletHandler.
 */
public class Rs extends ServletHandler {

	public void Ra(Re sessionManager) {
		setSessionManager(sessionManager);
	}

	public void Ra(int sessionTimeout) {
		setSessionInactiveInterval(sessionTimeout);
	}

	public void Rb(boolean secureCookies) {
		((AbstractSessionManager) getSessionManager()).setSecureCookies(secureCookies);
	}

	public void Rc(boolean autoInitializeServlets) {
		setAutoInitializeServlets(autoInitializeServlets);
	}

	public void Rb(String name, String pathSpec, String className) {
		addServlet(name, pathSpec, className);
	}
}
