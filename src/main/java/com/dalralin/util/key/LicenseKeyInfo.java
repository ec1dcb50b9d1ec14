/*
 * Keeps one shared licence state: getInstance creates it on the first call, and creating it
 * already runs reloadKeys, so the first caller waits on the key-check server. reloadKeys fills the
 * feature map by id and records the product code, and the synchronized getters read that state.
 * The unsynchronized methods return fixed answers.
 */
package com.dalralin.util.key;

import com.dalralin.backup.server.BUServer;
import com.dalralin.keycheck.KeyCheckServer;
import com.dalralin.util.uuid.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The licence keys of this server. The key-check server grants the features of the
 * server's product; until it has, no key is loaded and the key is invalid.
 */
public class LicenseKeyInfo {
	private static Logger log = Logger.getLogger(LicenseKeyInfo.class.getName());

	private static LicenseKeyInfo instance;

	private final Map<Long, Feature> features = new HashMap<Long, Feature>();
	private long productCode = 0;
	private boolean keysLoaded = false;
	private String lastErrorMsg;

	private LicenseKeyInfo() {
		reloadKeys();
	}

	public static synchronized LicenseKeyInfo getInstance() {
		if (instance == null) {
			instance = new LicenseKeyInfo();
		}
		return instance;
	}

	public synchronized void reloadKeys() {
		// Clearing first means a failed reload leaves no features and an invalid key, never a mix
		// of old and new state.
		features.clear();
		productCode = 0;
		keysLoaded = false;
		lastErrorMsg = null;
		try {
			Feature[] granted = KeyCheckServer.requestFeatures(BUServer.getProductCode());
			for (Feature feature : granted) {
				// When an id is repeated, the last feature granted is the one kept.
				features.put(Long.valueOf(feature.getId()), feature);
			}
			productCode = BUServer.getProductCode();
			keysLoaded = true;
		} catch (KeyException e) {
			// Only KeyException is recorded here; any other exception reaches the caller with the
			// state already cleared.
			lastErrorMsg = e.getMessage();
			log.error("No licence key loaded: " + e.getMessage());
		}
	}

	public synchronized boolean areKeysLoaded() {
		return keysLoaded;
	}

	public synchronized boolean isKeyInvalid() {
		return !keysLoaded;
	}

	public synchronized boolean isActivated() {
		return keysLoaded;
	}

	/** Pooled licences are reported to the key-check server by PooledLicenseCheck. */
	public boolean isPooled() {
		return false;
	}

	public synchronized long getProductCode() {
		return productCode;
	}

	public synchronized Feature getFeature(long featureId) {
		return features.get(Long.valueOf(featureId));
	}

	/** Why the last loading of the keys failed, or null. */
	public synchronized String getLastErrorMsg() {
		return lastErrorMsg;
	}

	/** The keys are granted by the key-check server, which names no key of its own. */
	public UUID getProductKey() {
		return null;
	}

	/** Key terms are always checked with the key-check server (KeyExpirationCheck). */
	public boolean isTimeLimited() {
		return true;
	}

	/** Disk usage is billed by edition (BUServer), not by key. */
	public boolean isMeteredBilling() {
		return false;
	}

	public List getWarnings() {
		// A new empty list is returned on each call.
		return new ArrayList();
	}
}
