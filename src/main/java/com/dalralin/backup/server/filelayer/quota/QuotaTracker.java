package com.dalralin.backup.server.filelayer.quota;

/**
 * Counts the bytes that the storage files of one task add on disk.
 */
public class QuotaTracker {
	private long usage;

	public synchronized void addUsage(long bytes) {
		usage += bytes;
	}

	public void addBytes(long bytes) {
		addUsage(bytes);
	}
}
