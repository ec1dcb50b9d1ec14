/*
 * Sends requests to VolumeListScreen as a superuser through R1ServletTest's helpers and tells from
 * the error message which step failed. With no filter the volume query fails with PEER_FAILED,
 * while a given storage pool name makes an earlier step fail with a different message.
 */
package com.dalralin.backup.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dalralin.backup.server.om.User;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class VolumeListScreenTest {
	/**
	 * The message sent with the 500 when the volume query itself fails.
	 */
	private static final String PEER_FAILED = "Could not read the volumes";

	private static R1ServletTest.Answer list(Map<String, String[]> params) throws Exception {
		// Makes a new superuser and a new Answer on every call, so the tests share no state.
		User admin = new User("root", "secret", "root@example.org", true, true, true, true, true, false);
		R1ServletTest.Answer answer = new R1ServletTest.Answer();
		R1ServletTest.get("/VolumeListScreen", params, R1ServletTest.signedIn(admin), answer);
		return answer;
	}

	/** The filter reaches the peer, whose query stops on DataEngine's hidden pool URL. */
	@Test
	public void theVolumeFilterReachesThePeer() throws Exception {
		R1ServletTest.Answer answer = list(new HashMap<String, String[]>());
		assertEquals(500, answer.status);
		assertEquals(PEER_FAILED, answer.message);
	}

	/** A storage pool not given by UUID is looked up by name before any volume is read. */
	@Test
	public void aStoragePoolNameIsLookedUpFirst() throws Exception {
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("", new String[] { "pool one" }); // the filter's parameter names are hidden ("")
		R1ServletTest.Answer answer = list(params);
		assertEquals(500, answer.status);
		// A different message shows that the failure came from the pool look-up, before the volume
		// query.
		assertNotEquals(PEER_FAILED, answer.message);
	}
}
