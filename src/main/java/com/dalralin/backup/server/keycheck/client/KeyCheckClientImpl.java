package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.util.key.KeyException;

/** The licence answers of the server that holds the licence, from its LicenseManager. */
public class KeyCheckClientImpl implements KeyCheckClient {
	public boolean isModuleEnabled(long featureId) throws KeyException {
		return LicenseManager.getInstance().isFeatureEnabled(featureId);
	}
}
