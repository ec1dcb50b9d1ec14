/*
 * Converts a SetEntry's offset and size to and from 6 big-endian bytes.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.SetEntry;

/**
 * A page tree entry as stored in 6 bytes: the page offset (4 bytes), then the used size (2 bytes).
 */
public class Slot extends SetEntry {

	public Slot() {
		super(0L);
	}

	public Slot(long offset, int size) {
		super(offset, size);
	}

	public void reset() {
		offset = 0L;
		size = 0;
	}

	public void readFrom(byte[] data, int position) {
		// Masking with 0xFFL widens each byte unsigned, so offset always comes back between 0 and
		// 2^32-1.
		offset = ((data[position] & 0xFFL) << 24) | ((data[position + 1] & 0xFFL) << 16)
				| ((data[position + 2] & 0xFFL) << 8) | (data[position + 3] & 0xFFL);
		size = ((data[position + 4] & 0xFF) << 8) | (data[position + 5] & 0xFF);
	}

	public void writeTo(byte[] data, int position) {
		// Only the low 32 bits of offset and the low 16 bits of size are stored; any higher bits
		// are dropped.
		data[position] = (byte) (offset >>> 24);
		data[position + 1] = (byte) (offset >>> 16);
		data[position + 2] = (byte) (offset >>> 8);
		data[position + 3] = (byte) offset;
		data[position + 4] = (byte) (size >>> 8);
		data[position + 5] = (byte) size;
	}

	public long getOffset() {
		return offset;
	}
}
