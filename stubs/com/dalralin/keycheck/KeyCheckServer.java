package com.dalralin.keycheck;

import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.key.PooledLicenseFeatureList;

import java.util.Date;

/**
 * Stand-in for the maker's licence key-check server, which cannot be had. It refuses
 * every request: it grants no features, confirms no key term and accepts no pooled
 * licence report.
 */
public class KeyCheckServer {
	public static Feature[] requestFeatures(long productCode) throws KeyException {
		throw refused("features of product " + productCode);
	}

	public static Date requestExpiration(String keyName, long checkHours, long validHours) throws KeyException {
		throw refused("term of key " + keyName);
	}

	public static Feature[] reportPooledLicense(String keyName, PooledLicenseFeatureList features, long reportHours,
			long maxFailures) throws KeyException {
		throw refused("pooled licence report of key " + keyName);
	}

	private static KeyException refused(String request) {
		return new KeyException("The licence key-check server refused the request for the " + request, null);
	}
}
