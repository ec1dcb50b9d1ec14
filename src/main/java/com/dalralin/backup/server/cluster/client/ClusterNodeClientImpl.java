/*
 * Node side of ClusterNodeClient: builds a fresh ServerAbout on each call, and saves licence key
 * bytes before asking LicenseManager to check the licence again.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseActivator;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.util.Hashtable;

/** Answers the control server's calls to this node about the node itself. */
public class ClusterNodeClientImpl implements ClusterNodeClient {

	public ServerAbout getServerAbout() throws ServerException {
		return new ServerAbout();
	}

	/**
	 * Saves the licence key that the control server obtained for this node and checks the licence
	 * again. The errors are keyed by field, empty when the node is licensed.
	 */
	public Hashtable writeLicenseKey(byte[] licenseKeyData) throws ServerException {
		// Only the key "license" is ever used. A save failure returns at once with the
		// IOException's message and skips the recheck. After a good save, a node that is still
		// unlicensed yields one error under that key.
		Hashtable errors = new Hashtable();
		try {
			LicenseActivator.saveLicenseFile(licenseKeyData);
		} catch (IOException e) {
			errors.put("license", "Cannot save the licence key: " + e.getMessage());
			return errors;
		}
		LicenseManager.getInstance().recheckLicense();
		if (!LicenseManager.getInstance().isLicensed()) {
			errors.put("license", "This node is not licensed");
		}
		return errors;
	}
}
