/*
 * Orders and compares keys by offset alone, and equals and hashCode agree with compareTo.
 */
package com.dalralin.backup.server.filelayer;

/**
 * A sorted-set key: the offset (page index) of an entry.
 */
public class OffsetKey implements Comparable {
	/**
	 * Changing offset while the key sits in a sorted set or a hash map loses its place there.
	 */
	public long offset;

	public OffsetKey(long offset) {
		this.offset = offset;
	}

	public int compareTo(Object other) {
		long otherOffset = ((OffsetKey) other).offset;
		// Compares explicitly instead of subtracting, since the difference of two longs can
		// overflow or lose its sign when cast to int. An argument that is not an OffsetKey throws
		// ClassCastException.
		return offset < otherOffset ? -1 : (offset == otherOffset ? 0 : 1);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof OffsetKey && ((OffsetKey) other).offset == offset;
	}

	@Override
	public int hashCode() {
		return (int) (offset ^ (offset >>> 32));
	}

	@Override
	public String toString() {
		return Long.toString(offset);
	}
}
