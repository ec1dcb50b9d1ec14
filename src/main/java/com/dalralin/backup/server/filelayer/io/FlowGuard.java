/*
 * Global static switch shared by every caller; nothing shown here sets it.
 */
package com.dalralin.backup.server.filelayer.io;

/**
 * Flag read by the block readers and decoders; it stays false.
 */
public class FlowGuard {
	public static boolean enabled = false;
}
