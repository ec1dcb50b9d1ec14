package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.util.key.KeyException;

/** Answers licence questions for every node of the server. */
public interface KeyCheckClient {
	/** Whether the licence enables the module with the given feature id. */
	boolean isModuleEnabled(long featureId) throws KeyException;

	/** Whether the storage in use is within the licence's disk limit. */
	boolean checkDiskUsageOK() throws KeyException;

	/**
	 * Whether the licence has room for the host: for a new one (newRecord), and for one that gets the MySQL
	 * add-on (installMySqlAddon); an add-on beyond the licence's count is refused with an exception.
	 */
	boolean addAgent(Host host, boolean newRecord, boolean installMySqlAddon)
			throws KeyException, LicenseFeatureExceededException;
}
