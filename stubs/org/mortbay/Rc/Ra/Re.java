package org.mortbay.Rc.Ra;

import java.util.Random;

import org.mortbay.jetty.servlet.HashSessionManager;

/**
 * Stand-in for a renamed embedded web server class: the session manager.
 * Hands on to Jetty 5.1 org.mortbay.jetty.servlet.HashSessionManager.
 */
public class Re extends HashSessionManager {

	public Re(Random random) {
		super(random);
	}
}
