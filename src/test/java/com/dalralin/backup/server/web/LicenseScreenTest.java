/*
 * Calls LicenseScreen directly with WebRequest objects built for a superuser and reads back the
 * context and errors it leaves. Action 0 shows the key status and one line per feature, action 1
 * tries an activation and reports its errors, and action 5 looks up a cluster node. The last test
 * goes through R1ServletTest's servlet helpers instead, to show that a user without superuser
 * rights is answered with 401. No valid key is present, so every result is that of an unlicensed
 * server.
 */
package com.dalralin.backup.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.screens.LicenseScreen;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseFeatureStatus;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseKeyStatus;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

public class LicenseScreenTest {
	/**
	 * Built with the same arguments as the superuser in R1ServletTest and TaskOptionsPageTest; the
	 * user made in the last test with the four-argument constructor and 0 is refused instead.
	 */
	private static final User ADMIN = new User("root", "secret", "root@example.org", true, true, true, true, true, false);

	@AfterClass
	public static void stopRefreshThread() {
		// Runs once after all tests of the class, so LicenseManager is shut down only after its
		// last use here.
		LicenseManager.shutdown();
	}

	/** Handles the request as R1Servlet does; every field of the licence form reads the hidden name "". */
	private static WebRequest handle(int action, String field) throws Exception {
		// The action number goes under ACTION_PARAM_NAME and the WebRequest is given no
		// transaction id; the same request object is returned so its context and errors can be
		// read.
		Parameters params = new Parameters();
		params.setInt(LicenseScreen.ACTION_PARAM_NAME, action);
		if (field != null) {
			params.setString("", field);
		}
		WebRequest request = new WebRequest(ADMIN, params, null);
		new LicenseScreen().handle(request);
		return request;
	}

	@Test
	public void theScreenShowsTheKeyStatusAndOneLineAFeature() throws Exception {
		WebRequest request = handle(0, null);
		// Without a licence the key status reports that the server cannot run.
		assertFalse(((LicenseKeyStatus) request.getContext().get("licenseKeyStatus")).canRun());
		List lines = (List) request.getContext().get("licenseFeatures");
		// The four feature ids must appear in this order, one status line each.
		long[] features = { 3974883046L, 3974883053L, 3974883050L, 3974883055L };
		assertEquals(features.length, lines.size());
		for (int i = 0; i < features.length; i++) {
			LicenseFeatureStatus line = (LicenseFeatureStatus) lines.get(i);
			assertEquals(features[i], line.getFeature());
			// without a valid key LicenseManager reads every feature as unlimited
			assertTrue(line.isUnlimited());
			// the hosts are not counted: the count stops on the database
			assertEquals(-1, line.getUsed());
		}
	}

	/** The activation's errors are shown with the status; the licence stays unlicensed. */
	@Test
	public void activationErrorsAreShown() throws Exception {
		WebRequest request = handle(1, "");
		// An empty field makes the screen display errors, and the feature list is still put into
		// the context.
		assertTrue(request.isDisplayError());
		assertFalse(request.getErrors().isEmpty());
		assertTrue(request.getContext().get("licenseFeatures") instanceof List);

		// the UUID doubles as the customer id; the activation stand-in refuses
		request = handle(1, "6ba7b810-9dad-11d1-80b4-00c04fd430c8");
		// The error is stored under the empty key, and LicenseManager stays unlicensed afterwards.
		assertEquals("The licence activation service refuses the activation", request.getErrors().get(""));
		assertFalse(LicenseManager.getInstance().isLicensed());
	}

	/** The node action looks the cluster node up by its host name; the look-up stops on the database. */
	@Test
	public void theNodeActionLooksTheNodeUp() throws Exception {
		try {
			// Action 5 with no node parameter reaches the database look-up, whose OMException
			// comes back wrapped in a WebException with a fixed message.
			handle(5, null);
			fail();
		} catch (WebException e) {
			assertEquals("Could not read the cluster node", e.getMessage());
			assertTrue(e.getCause() instanceof OMException);
		}
	}

	@Test
	public void onlyASuperuserGetsTheLicenceScreen() throws Exception {
		Map<String, String[]> params = new HashMap<String, String[]>();
		// The node action and a node name are both given, so only the user's rights decide the
		// answer.
		params.put(LicenseScreen.ACTION_PARAM_NAME, new String[] { "5" });
		params.put(LicenseScreen.NODE_PARAM_NAME, new String[] { "worker-1" });
		R1ServletTest.Answer answer = new R1ServletTest.Answer();
		R1ServletTest.get("/LicenseScreen", params,
				R1ServletTest.signedIn(new User("anna", "secret", "anna@example.org", 0)), answer);
		assertEquals(401, answer.status);
	}
}
