package com.dalralin.nat;

/**
 * Stand-in for the native disk library's error (see NativeDisk): the disk of a volume could not be read.
 */
public class NativeException extends Exception {
	private static final long serialVersionUID = 1L;

	public NativeException(String message, Throwable cause) {
		super(message, cause);
	}
}
