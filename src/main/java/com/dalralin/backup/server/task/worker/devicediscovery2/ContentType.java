/*
 * Codes map to constants by declaration order, so reordering or inserting a constant changes the
 * code of every constant after it.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

/** What a device holds in device discovery; the agent and Device2.toXML use the ordinal as its code. */
public enum ContentType {
	CONTENT_TYPE_UNKNOWN, CONTENT_TYPE_MBR, CONTENT_TYPE_EXT2, CONTENT_TYPE_NTFS, CONTENT_TYPE_RAW, CONTENT_TYPE_BOOT,
	CONTENT_TYPE_SWAP, CONTENT_TYPE_REISER;

	/** The content type whose code the agent sent; an unknown code gives CONTENT_TYPE_UNKNOWN. */
	public static ContentType valueOf(long code) {
		// A negative code, or one at or beyond the number of constants, matches no ordinal and
		// falls through.
		for (ContentType type : values()) {
			if (type.ordinal() == code) {
				return type;
			}
		}
		return CONTENT_TYPE_UNKNOWN;
	}
}
