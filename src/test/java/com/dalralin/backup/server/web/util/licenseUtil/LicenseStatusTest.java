package com.dalralin.backup.server.web.util.licenseUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.LicenseManager;

import org.junit.AfterClass;
import org.junit.Test;

public class LicenseStatusTest {

	@AfterClass
	public static void stopRefreshThread() {
		LicenseManager.shutdown();
	}

	@Test
	public void withoutKeyTheStatusShowsUnlicensed() {
		LicenseKeyStatus status = new LicenseKeyStatus();
		assertFalse(status.canRun());
		assertFalse(status.keyOK());
		assertFalse(status.keyFileExists());
		assertFalse(status.isProductOK());
		assertTrue(status.isExpired());
		assertTrue(status.maxTimeLimitFailuresExceeded());
		assertFalse(status.isPooledLicenseStatusOK());
		assertTrue(status.maxPooledLicenseReportFailuresExceeded());
		// no key sets a disk limit
		assertFalse(status.isDiskUsageLimited());
		assertTrue(status.isDiskUsageOK());
	}

	@Test
	public void featureUsageAgainstItsLimit() {
		assertTrue(new LicenseFeatureStatus(3974883046L, 5, 5).isOK());
		assertTrue(new LicenseFeatureStatus(3974883046L, 5, 6).isExceeded());
		LicenseFeatureStatus unlimited = new LicenseFeatureStatus(3974883046L, 4294967295L, 1000);
		assertTrue(unlimited.isUnlimited());
		assertFalse(unlimited.isExceeded());
		assertEquals("unlimited", unlimited.getValueAsString());
		assertTrue(new LicenseFeatureStatus(3974883050L, 0, 0).isBoolean());
		assertFalse(new LicenseFeatureStatus(3974883046L, 5, 0).isBoolean());
	}
}
