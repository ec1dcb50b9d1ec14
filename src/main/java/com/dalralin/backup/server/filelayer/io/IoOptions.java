/*
 * Global static switch shared by every block buffer; nothing shown here changes it.
 */
package com.dalralin.backup.server.filelayer.io;

/**
 * Flag read by the block buffers; it stays false.
 */
public class IoOptions {
	public static boolean fastPath = false;
}
