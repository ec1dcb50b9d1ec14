/*
 * A checked exception carrying only a message, thrown when a requested feature would go past the
 * licence's count.
 */
package com.dalralin.backup.server.keycheck.client;

/**
 * The licence has no room left for a feature that a change asks for.
 */
public class LicenseFeatureExceededException extends Exception {
	private static final long serialVersionUID = 1L;

	public LicenseFeatureExceededException(String message) {
		super(message);
	}
}
