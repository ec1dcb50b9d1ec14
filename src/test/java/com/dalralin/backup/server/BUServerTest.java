/*
 * Tests how BUServer orders its parts, using stubs that record each start and stop in one shared
 * list.
 */
package com.dalralin.backup.server;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BUServerTest {

	private static BUServer.Part part(final List<String> calls, final String name, final boolean failsToStart) {
		return new BUServer.Part() {
			public void start() throws Exception {
				calls.add("start " + name);
				if (failsToStart) {
					throw new IllegalArgumentException(name);
				}
			}

			public void stop() {
				calls.add("stop " + name);
			}
		};
	}

	@Test
	public void partsStartInOrderPastAFailureAndStopInReverse() {
		List<String> calls = new ArrayList<String>();
		BUServer server = new BUServer();
		server.add("database", part(calls, "database", true));
		server.add("scheduler", part(calls, "scheduler", false));
		server.start();
		server.stop();
		server.stop();
		assertEquals("[start database, start scheduler, stop scheduler, stop database]", calls.toString());
	}
}
