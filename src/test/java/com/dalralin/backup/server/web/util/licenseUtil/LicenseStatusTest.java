/*
 * Checks how LicenseFeatureStatus judges a feature's usage against its limit.
 */
package com.dalralin.backup.server.web.util.licenseUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseStatusTest {

	@Test
	public void featureUsageAgainstItsLimit() {
		// Usage equal to the limit (5 of 5) is still OK, and one more (6 of 5) is exceeded.
		assertTrue(new LicenseFeatureStatus(3974883046L, 5, 5).isOK());
		assertTrue(new LicenseFeatureStatus(3974883046L, 5, 6).isExceeded());
		// This limit counts as unlimited, so a usage of 1000 is not exceeded.
		LicenseFeatureStatus unlimited = new LicenseFeatureStatus(3974883046L, 4294967295L, 1000);
		assertTrue(unlimited.isUnlimited());
		assertFalse(unlimited.isExceeded());
		assertEquals("unlimited", unlimited.getValueAsString());
		assertTrue(new LicenseFeatureStatus(3974883050L, 0, 0).isBoolean());
		assertFalse(new LicenseFeatureStatus(3974883046L, 5, 0).isBoolean());
	}
}
