/*
 * Holds the server's diagnostic and check switches as fixed values: no method here sets the two
 * private fields, and the two check tests return false without reading any state.
 */
package com.dalralin.backup.server;

/**
 * Diagnostic switches of the server. Both are off: the object model then reuses one
 * not-found exception, and tasks log an out-of-memory error without its trace.
 */
public class ServerSettings {
	private static boolean debugMode = false;
	private static boolean fullErrorLogging = false;

	public static boolean isDebugMode() {
		return debugMode;
	}

	public static boolean isFullErrorLogging() {
		return fullErrorLogging;
	}

	/** Whether the storage caches check that only their file layer creates and closes them. */
	public static boolean isAccessCheckEnabled() {
		return false;
	}

	public static boolean isStrictMode() {
		return false;
	}
}
