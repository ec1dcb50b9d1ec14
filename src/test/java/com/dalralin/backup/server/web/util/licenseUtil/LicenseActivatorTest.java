package com.dalralin.backup.server.web.util.licenseUtil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.util.Parameters;

import org.junit.AfterClass;
import org.junit.Test;

public class LicenseActivatorTest {

	@AfterClass
	public static void stopRefreshThread() {
		LicenseManager.shutdown();
	}

	private static WebRequest request(String value) {
		Parameters params = new Parameters();
		if (value != null) {
			params.setString("", value);
		}
		return new WebRequest(null, params, null);
	}

	@Test
	public void activationWithoutUuidAndCustomerIdFails() {
		WebRequest request = request(null);
		try {
			new LicenseActivator(null, request).activateLicense();
			fail();
		} catch (WebDisplayErrorException e) {
			assertFalse(request.getErrors().isEmpty());
		}
		assertFalse(LicenseManager.getInstance().isLicensed());
	}

	/** All form names are hidden (""), so the UUID doubles as the customer id; the activation service refuses. */
	@Test
	public void theActivationServiceRefuses() {
		WebRequest request = request("6ba7b810-9dad-11d1-80b4-00c04fd430c8");
		try {
			new LicenseActivator(null, request).activateLicense();
			fail();
		} catch (WebDisplayErrorException e) {
			assertEquals("The licence activation service refuses the activation", request.getErrors().get(""));
		}
		assertFalse(LicenseManager.getInstance().isLicensed());
	}
}
