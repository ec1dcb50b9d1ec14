/*
 * Holds the last expiration date returned by the key-check server, guarded by the object's lock.
 * check clears the date and then asks again only when keys are loaded; reset clears it without
 * asking. Until a request succeeds, the date stays null.
 */
package com.dalralin.backup.server.keycheck;

import com.dalralin.keycheck.KeyCheckServer;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.key.LicenseKeyInfo;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Checks the term of a time-limited key with the key-check server. A key whose term
 * cannot be confirmed counts as expired.
 */
public class KeyExpirationCheck {
	private static Logger log = Logger.getLogger(KeyExpirationCheck.class.getName());

	private final LicenseKeyInfo keyInfo;
	private final long checkHours;
	private final long validHours;
	private final String keyName;

	private Date expirationDate;

	public KeyExpirationCheck(LicenseKeyInfo keyInfo, long checkHours, long validHours, String keyName) {
		this.keyInfo = keyInfo;
		this.checkHours = checkHours;
		this.validHours = validHours;
		this.keyName = keyName;
	}

	public synchronized void reset() {
		expirationDate = null;
	}

	public synchronized void check() {
		expirationDate = null;
		if (!keyInfo.areKeysLoaded()) {
			return;
		}
		try {
			expirationDate = KeyCheckServer.requestExpiration(keyName, checkHours, validHours);
		} catch (KeyException e) {
			// The failure is only logged, and the date stays null until a later check succeeds.
			log.error(e.getMessage());
		}
	}

	/** Whether the key's term is confirmed and not over. */
	public synchronized boolean isActive() {
		return !isExpired();
	}

	public synchronized boolean isExpired() {
		// The key also counts as expired at the exact expiration instant, because before is false
		// for an equal date.
		return expirationDate == null || !new Date().before(expirationDate);
	}

	public synchronized Date getExpirationDate() {
		return expirationDate;
	}
}
