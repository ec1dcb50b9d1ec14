/*
 * Holds the values of one block to be written, fixed at construction.
 */
package com.dalralin.backup.server.filelayer.blockstore;

/**
 * A block to store: its number in the device, its checksum, its bytes and their encoding (compression) code.
 */
public class BlockData {
	private final long id;
	private final byte[] hash;
	private final boolean compressed;
	private final byte[] data;
	private final int compressionValue;

	/**
	 * Keeps the hash and data arrays as they are passed, so the caller must not change them after
	 * handing them over.
	 */
	public BlockData(long id, byte[] hash, boolean compressed, byte[] data, int compressionValue) {
		this.id = id;
		this.hash = hash;
		this.compressed = compressed;
		this.data = data;
		this.compressionValue = compressionValue;
	}

	public long getId() {
		return id;
	}

	public byte[] getHash() {
		return hash;
	}

	public byte[] getData() {
		return data;
	}

	public int getCompressionValue() {
		return compressionValue;
	}
}
