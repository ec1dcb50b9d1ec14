/*
 * A checked exception with message and cause constructors; LicenseKeyInfo catches it to record why
 * loading the keys failed.
 */
package com.dalralin.util.key;

/** Thrown when a licence key or a licence count cannot be read or is refused. */
public class KeyException extends Exception {
	private static final long serialVersionUID = 1L;

	public KeyException(String message) {
		super(message);
	}

	public KeyException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeyException(Throwable cause) {
		super(cause);
	}
}
