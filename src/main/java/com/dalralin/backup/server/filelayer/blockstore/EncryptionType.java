/*
 * Pairs each encryption kind with the integer code stored for a set.
 */
package com.dalralin.backup.server.filelayer.blockstore;

/**
 * How the blocks of a store are encrypted; the value is the one that a set's encryption type holds.
 */
public enum EncryptionType {
	NONE(0), BLOWFISH(1);

	private final int value;

	private EncryptionType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
