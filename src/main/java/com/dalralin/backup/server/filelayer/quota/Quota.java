/*
 * Wraps one byte count in which any negative value, not only -1, counts as unlimited. It also
 * turns byte counts into short text using steps of 1024.
 */
package com.dalralin.backup.server.filelayer.quota;

import java.io.Serializable;

/**
 * A limit in bytes; -1 means unlimited.
 */
public class Quota implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final long UNLIMITED = -1;

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	private long quota;

	public Quota() {
		this(UNLIMITED);
	}

	public Quota(long quota) {
		this.quota = quota;
	}

	public long getQuota() {
		return quota;
	}

	public void setQuota(long quota) {
		this.quota = quota;
	}

	public boolean isUnlimited() {
		return quota < 0;
	}

	public String getFriendlyDiskString() {
		return isUnlimited() ? "Unlimited" : getFriendlyDiskString(quota);
	}

	public static String getFriendlyDiskString(long bytes) {
		return getFriendlyString(bytes);
	}

	/** The size in the largest unit that keeps it at 1 or more, with up to two decimals. */
	public static String getFriendlyString(long bytes) {
		double size = bytes;
		int unit = 0;
		// Divides by 1024 until the value is under 1024 or the unit reaches PB, the last one: 1536
		// becomes 1.5 KB and 5 stays 5 B. Math.abs lets negative counts scale too.
		while (Math.abs(size) >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		// Below 1024 the exact long is printed, with no decimals.
		if (unit == 0) {
			return bytes + " " + UNITS[0];
		}
		return new java.text.DecimalFormat("0.##").format(size) + " " + UNITS[unit];
	}

	/** A transfer rate in bytes per second, in the units of getFriendlyString. */
	public static String getFriendlyBPSString(double bytesPerSecond) {
		// The fraction of a byte per second is dropped before formatting.
		return getFriendlyString((long) bytesPerSecond) + "/s";
	}
}
