/*
 * Holds a single public static boolean, runOnce, that any class can read or write.
 */
package com.dalralin.backup.server.web.backup;

/**
 * Switch shared by the backup pages; it starts false and its readers expect false.
 */
public class BackupPageBase {
	public static boolean runOnce = false;
}
