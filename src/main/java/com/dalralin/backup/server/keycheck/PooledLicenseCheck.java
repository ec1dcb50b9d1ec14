/*
 * Holds the outcome of reporting a pooled licence's features to KeyCheckServer. A caller hands
 * over the feature list with loadFeatures, then calls check, which clears the last outcome, sends
 * the list with the report interval and failure limit, and keeps the returned features by id;
 * isValid, getMessage and getFeature then read that outcome. Every method is synchronized on the
 * instance, so a reader never sees a check half done.
 */
package com.dalralin.backup.server.keycheck;

import com.dalralin.keycheck.KeyCheckServer;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.key.LicenseKeyInfo;
import com.dalralin.util.key.PooledLicenseFeatureList;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reports the features of a pooled licence to the key-check server, which grants them
 * back. The licence is valid only after a report was accepted.
 */
public class PooledLicenseCheck {
	private static Logger log = Logger.getLogger(PooledLicenseCheck.class.getName());

	private final LicenseKeyInfo keyInfo;
	private final long reportHours;
	private final long maxFailures;
	private final String keyName;

	/**
	 * Replaced as a whole by loadFeatures; check sends whatever list is held here at the time it
	 * runs.
	 */
	private PooledLicenseFeatureList reported = new PooledLicenseFeatureList();
	private final Map<Long, Feature> granted = new HashMap<Long, Feature>();
	private boolean valid;
	private String message;

	public PooledLicenseCheck(LicenseKeyInfo keyInfo, long reportHours, long maxFailures, String keyName) {
		this.keyInfo = keyInfo;
		this.reportHours = reportHours;
		this.maxFailures = maxFailures;
		this.keyName = keyName;
	}

	public synchronized void reset() {
		granted.clear();
		valid = false;
		message = null;
	}

	public synchronized void loadFeatures(PooledLicenseFeatureList features) {
		reported = features;
	}

	public synchronized void check() {
		// Clearing first means a failed report never leaves features or validity from an earlier
		// one.
		reset();
		// A key that is not pooled is valid without any report and grants nothing, so getFeature
		// then returns null for every id.
		if (!keyInfo.isPooled()) {
			valid = true;
			return;
		}
		try {
			for (Feature feature : KeyCheckServer.reportPooledLicense(keyName, reported, reportHours, maxFailures)) {
				granted.put(Long.valueOf(feature.getId()), feature);
			}
			valid = true;
		} catch (KeyException e) {
			message = e.getMessage();
			log.error(message);
		}
	}

	public synchronized boolean isValid() {
		return valid;
	}

	public synchronized String getMessage() {
		return message;
	}

	public synchronized Feature getFeature(long featureId) {
		return granted.get(Long.valueOf(featureId));
	}
}
