/*
 * Checks the control server client's guards: agent calls are refused until the host is marked
 * initialised, and a disabled user is refused even then. sendServerAllowListToAgent gives 0 on
 * this client.
 */
package com.dalralin.backup.server.cluster.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.util.ServerException;

import org.junit.Test;

public class ControlServerClientImplTest {
	private final ControlServerClient control = new ControlServerClientImpl();

	private static User user(boolean enabled, boolean superUser) {
		// enabled and superUser go in as the fourth and fifth constructor arguments; the other
		// values are fixed.
		return new User("alice", "s3cret!", "alice@example.com", enabled, superUser, false, false, true, false);
	}

	@Test
	public void agentProbesNeedRightsOnAnInitialisedHost() throws Exception {
		// A new host is not initialised, so even an enabled super user is refused.
		Host host = new Host(null, "web1", 0, null);
		try {
			control.GetPartitionsList(user(true, true), host);
			fail();
		} catch (ServerException expected) {
		}
		// Once the host is initialised, the disabled user is refused for both the echo and the
		// asynchronous partition list call.
		host.setHostInitDone(true);
		User disabled = user(false, true);
		try {
			control.echoTest(disabled, host);
			fail();
		} catch (ServerException expected) {
		}
		try {
			control.spawnAsyncGetPartitionsList(disabled, host);
			fail();
		} catch (ServerException expected) {
		}
	}

	@Test
	public void onlyTheControlServerPushesTheAllowList() throws Exception {
		assertEquals(0, control.sendServerAllowListToAgent(new Host(null, "web1", 0, null)));
	}
}
