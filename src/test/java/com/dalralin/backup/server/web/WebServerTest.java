/*
 * Starts a WebServer, expects the start to fail with IllegalArgumentException, and checks that no
 * instance is left behind and the server can still be stopped.
 */
package com.dalralin.backup.server.web;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

public class WebServerTest {

	/** The hidden names decode to "" (the class loads), and the start stops at the first system property it sets. */
	@Test(timeout = 20000)
	public void startStopsAtTheHiddenRequestSizeProperty() throws Exception {
		// Velocity, started first, logs to this file while its settings are hidden
		File velocityLog = new File("velocity.log");
		// Remembers whether velocity.log existed beforehand, so that only a log this test created
		// is deleted.
		boolean logExisted = velocityLog.exists();
		WebServer server = new WebServer();
		try {
			server.start();
			fail();
		} catch (IllegalArgumentException e) {
			// System.setProperty("", ...) in start()
		} finally {
			if (!logExisted) {
				velocityLog.delete();
			}
		}
		// A failed start sets no WebServer.instance, and stop is still called on the server
		// afterwards.
		assertNull(WebServer.instance);
		server.stop();
	}
}
