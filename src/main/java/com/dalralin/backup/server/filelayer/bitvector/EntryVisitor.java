/*
 * Encodes and decodes a record location as 6 big-endian bytes and compares locations. After read
 * or the two-argument constructor, offset and owner are equal. Only offset and index are stored or
 * compared.
 */
package com.dalralin.backup.server.filelayer.bitvector;

/**
 * Locates a block record: its slot index in a record layer and the revision of the layer that owns it,
 * which is the layer's page (offset) in the index file. Stored in 6 bytes: the page (4), then the slot (2).
 */
public class EntryVisitor {
	public static boolean flag;

	public int index;
	public long owner;
	public long offset;

	public EntryVisitor() {
		reset();
	}

	public EntryVisitor(long page, int slot) {
		offset = page;
		owner = page;
		index = slot;
	}

	public void reset() {
		index = 0;
		owner = -1L;
		offset = -1L;
	}

	/**
	 * Bytes 00 00 01 02 00 05 read as page 258, slot 5, and owner takes the page too.
	 */
	public void read(byte[] data, int position) {
		offset = ((data[position] & 0xFFL) << 24) | ((data[position + 1] & 0xFFL) << 16)
				| ((data[position + 2] & 0xFFL) << 8) | (data[position + 3] & 0xFFL);
		owner = offset;
		index = ((data[position + 4] & 0xFF) << 8) | (data[position + 5] & 0xFF);
	}

	public void write(byte[] data, int position) {
		// Only the low 32 bits of offset and the low 16 bits of index are kept. So a reset
		// location (-1) is written as six FF bytes and reads back as page 4294967295, slot 65535.
		data[position] = (byte) (offset >>> 24);
		data[position + 1] = (byte) (offset >>> 16);
		data[position + 2] = (byte) (offset >>> 8);
		data[position + 3] = (byte) offset;
		data[position + 4] = (byte) (index >>> 8);
		data[position + 5] = (byte) index;
	}

	public void fill(PageEntry entry) {
		// Fills the 6-byte data array of the queued entry, which always has exactly the room
		// needed.
		write(entry.data, 0);
	}

	/** Copies this location into record (an EntryVisitor). */
	public void bind(Object record) {
		// Throws ClassCastException for anything but an EntryVisitor. owner is copied even though
		// visit ignores it.
		EntryVisitor target = (EntryVisitor) record;
		target.index = index;
		target.owner = owner;
		target.offset = offset;
	}

	/** True when record names this location. */
	public boolean visit(Object record) {
		EntryVisitor other = (EntryVisitor) record;
		// owner is not compared, so locations that differ only in owner match.
		return other.offset == offset && other.index == index;
	}

	/** True when the other location is this one: the record and its index entry point at each other. */
	public boolean tryMark(EntryVisitor other) {
		return visit(other);
	}

	@Override
	public String toString() {
		return "page " + offset + " slot " + index;
	}
}
