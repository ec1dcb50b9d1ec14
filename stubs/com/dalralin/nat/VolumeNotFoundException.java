package com.dalralin.nat;

/**
 * Stand-in for the native disk library's error (see NativeDisk): no volume holds the given path.
 */
public class VolumeNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public VolumeNotFoundException(String message) {
		super(message);
	}
}
