/*
 * Reads and writes a journal range (offset and length) as 6 big-endian bytes at a given position
 * of a caller's array.
 */
package com.dalralin.backup.server.filelayer.block;

import com.dalralin.backup.server.filelayer.OffsetKey;

/**
 * A changed range of the change journal, stored in 6 bytes: the page offset (4 bytes), then the length (2 bytes).
 */
public class JournalEntry extends OffsetKey {
	private int length;

	public JournalEntry() {
		super(0L);
	}

	public JournalEntry(long offset, int length) {
		super(offset);
		this.length = length;
	}

	/**
	 * Lets one instance be reused for many entries without allocating a new one each time.
	 */
	public void reset() {
		offset = 0L;
		length = 0;
	}

	/**
	 * Assembles 4 bytes of offset and 2 of length, high byte first. For example, bytes 00 00 10 00
	 * 00 20 give offset 4096 and length 32. Masking with 0xFF keeps negative bytes from
	 * sign-extending.
	 */
	public void readFrom(byte[] data, int position) {
		offset = ((data[position] & 0xFFL) << 24) | ((data[position + 1] & 0xFFL) << 16)
				| ((data[position + 2] & 0xFFL) << 8) | (data[position + 3] & 0xFFL);
		length = ((data[position + 4] & 0xFF) << 8) | (data[position + 5] & 0xFF);
	}

	/**
	 * Writes only the low 32 bits of offset and the low 16 bits of length, so readFrom always
	 * returns an offset in 0..4294967295 and a length in 0..65535. The caller must leave 6 bytes
	 * of room from position onward.
	 */
	public void writeTo(byte[] data, int position) {
		data[position] = (byte) (offset >>> 24);
		data[position + 1] = (byte) (offset >>> 16);
		data[position + 2] = (byte) (offset >>> 8);
		data[position + 3] = (byte) offset;
		data[position + 4] = (byte) (length >>> 8);
		data[position + 5] = (byte) length;
	}

	public long getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	@Override
	public String toString() {
		return offset + "+" + length;
	}
}
