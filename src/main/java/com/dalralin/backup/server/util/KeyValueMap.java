package com.dalralin.backup.server.util;

/**
 * Metadata of a file sent to the agent as key and value pairs. controlFlag is an opaque flag that
 * XMLElement reads; it stays false.
 */
public class KeyValueMap {
	public static boolean controlFlag = false;
}
