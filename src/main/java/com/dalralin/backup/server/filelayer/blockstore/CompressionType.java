/*
 * Pairs each compression kind with the integer code stored for a set.
 */
package com.dalralin.backup.server.filelayer.blockstore;

/**
 * How the blocks of a handle are compressed; the value is the one that a set's compression type holds.
 */
public enum CompressionType {
	NONE(0), ZLIB(1);

	private final int value;

	private CompressionType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Looks up the constant by its stored code. An unknown code throws IllegalArgumentException
	 * instead of returning null.
	 */
	public static CompressionType valueOf(int value) {
		for (CompressionType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new IllegalArgumentException("No compression type " + value);
	}
}
