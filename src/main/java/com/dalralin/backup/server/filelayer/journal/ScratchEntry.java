/*
 * Encodes and decodes one index entry in place in a caller's byte array: a big-endian 2-byte next
 * field, then the record location starting at position+2.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;

/**
 * One 8-byte entry of a data page's index: the next free entry (2 bytes; 65534 while the entry is used),
 * then the location of the block record that owns the entry (6 bytes).
 */
public class ScratchEntry {
	public int next;
	public EntryVisitor record = new EntryVisitor();

	/**
	 * Clears only this object; the bytes in an array change only through write.
	 */
	public void reset() {
		next = 65535;
		record.reset();
	}

	public void read(byte[] data, int position) {
		next = ((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF);
		record.read(data, position + 2);
	}

	public void readNext(byte[] data, int position) {
		read(data, position);
	}

	public void write(byte[] data, int position) {
		data[position] = (byte) (next >>> 8);
		data[position + 1] = (byte) next;
		record.write(data, position + 2);
	}
}
