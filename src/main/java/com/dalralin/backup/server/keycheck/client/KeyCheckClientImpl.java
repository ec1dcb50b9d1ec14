/*
 * Answers each licence question by asking the LicenseManager returned by getInstance.
 */
package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.om.Host;
import com.dalralin.util.key.KeyException;

/** The licence answers of the server that holds the licence, from its LicenseManager. */
public class KeyCheckClientImpl implements KeyCheckClient {
	public boolean isModuleEnabled(long featureId) throws KeyException {
		return LicenseManager.getInstance().isFeatureEnabled(featureId);
	}

	public boolean checkDiskUsageOK() {
		return LicenseManager.getInstance().checkDiskUsage();
	}

	public boolean addAgent(Host host, boolean newRecord, boolean installMySqlAddon)
			throws KeyException, LicenseFeatureExceededException {
		LicenseManager manager = LicenseManager.getInstance();
		// The host-count check comes first and only for new hosts, so a host already stored is
		// never refused for the count.
		if (newRecord && !manager.canAddHost(host.getHostType())) {
			return false;
		}
		// Room for one more add-on is asked for only when the host also has its MySQL backup flag
		// set; otherwise no room is needed.
		if (installMySqlAddon && host.isMySQLBackupModuleEnabled() && !manager.hasFlag64Room(1)) {
			throw new LicenseFeatureExceededException("The licence has no room for another MySQL add-on");
		}
		return true;
	}
}
