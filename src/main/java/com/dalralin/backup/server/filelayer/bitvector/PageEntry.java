/*
 * Pairs a device block index with the 6 location bytes that EntryVisitor.fill writes.
 */
package com.dalralin.backup.server.filelayer.bitvector;

/**
 * A queued entry of a block index file: the device block index, and the 6 stored bytes of its location.
 */
public class PageEntry {
	final byte[] data = new byte[6];
	private long index;

	public void setIndex(long index) {
		this.index = index;
	}

	public long getIndex() {
		return index;
	}

	public void writeTo(byte[] target, int position) {
		// target needs 6 free entries from position on, or arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(data, 0, target, position, data.length);
	}
}
