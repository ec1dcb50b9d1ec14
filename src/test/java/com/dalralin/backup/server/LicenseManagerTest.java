/*
 * Tests the LicenseManager singleton as the test run leaves it, with no license key loaded. All
 * tests share one instance, so each only reads its state, apart from recheckLicense, which must
 * leave it unlicensed.
 */
package com.dalralin.backup.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.util.key.LicenseKeyInfo;

import org.junit.AfterClass;
import org.junit.Test;

public class LicenseManagerTest {
	/**
	 * 2^32 minus 1, what the manager returns for a limit that does not apply.
	 */
	private static final long UNLIMITED = 4294967295L;

	@AfterClass
	public static void stopRefreshThread() {
		// Called once after every test of the class has run, since all of them share the same
		// instance.
		LicenseManager.shutdown();
	}

	@Test
	public void withoutKeyTheServerIsUnlicensed() throws Exception {
		LicenseManager manager = LicenseManager.getInstance();
		assertFalse(manager.isLicensed());
		assertFalse(manager.isKeyValid());
		assertFalse(LicenseKeyInfo.getInstance().areKeysLoaded());
		assertFalse(LicenseKeyInfo.getInstance().isActivated());
		// the product code of a missing key is not this build's
		assertFalse(manager.checkLicenseKey());
		assertFalse(KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L));
		assertFalse(manager.hasSpecialFeature());

		// A recheck with no key present does not change the outcome.
		manager.recheckLicense();
		assertFalse(manager.isLicensed());
	}

	@Test
	public void limitsOfAnInvalidKeyAsCoded() {
		LicenseManager manager = LicenseManager.getInstance();
		// an invalid key leaves the host counts unlimited, and no disk limit applies
		assertEquals(UNLIMITED, manager.getHostLimit());
		assertEquals(UNLIMITED, manager.getFeatureValue(1));
		assertEquals(UNLIMITED, manager.getDiskLimitBytes());
		assertFalse(manager.hasDiskLimit());
		assertTrue(manager.checkDiskUsage());
		// the flag-64 and flag-128 limits have no feature: none allowed
		assertEquals(0L, manager.getFlag64Limit());
		assertEquals(0L, manager.getFlag128Limit());
		assertFalse(manager.isTrialActive());
		assertNull(manager.getTrialExpiry());
		assertFalse(manager.isEvalValid());
	}

	@Test
	public void featureIdsAndEditions() {
		LicenseManager manager = LicenseManager.getInstance();
		assertEquals(3974883046L, manager.getFeatureId(0));
		assertEquals(3974883053L, manager.getFeatureId(1));
		// Indices past the two known features give -1, and an unknown id gives index -1;
		// getFeatureIndex inverts getFeatureId for the known pair.
		assertEquals(-1L, manager.getFeatureId(2));
		assertEquals(0, manager.getFeatureIndex(3974883046L));
		assertEquals(1, manager.getFeatureIndex(3974883053L));
		assertEquals(-1, manager.getFeatureIndex(3974883050L));
		// The edition checks answer yes or no per id; these cases pin the answer on both sides of
		// adjacent ids.
		assertTrue(LicenseManager.isPrimaryEdition(3974885619L));
		assertTrue(LicenseManager.isPrimaryEdition(3974885622L));
		assertFalse(LicenseManager.isPrimaryEdition(3974885623L));
		assertTrue(LicenseManager.isSecondaryEdition(3974885626L));
		assertFalse(LicenseManager.isSecondaryEdition(3974885627L));
	}
}
