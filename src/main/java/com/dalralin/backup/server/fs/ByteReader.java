/*
 * Keeps one byte-order flag that applies to every read made through the instance.
 */
package com.dalralin.backup.server.fs;

/**
 * Reads unsigned fields from file system records, big-endian, or little-endian while the flag is set.
 */
public class ByteReader {
	private boolean flag;

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	private long read(byte[] bytes, int position, int size) {
		long value = 0L;
		for (int i = 0; i < size; i++) {
			// Bytes are always shifted in high part first; the flag only changes which end of the
			// field is read first, so bytes 01 02 give 0x0102 normally and 0x0201 with the flag
			// set.
			int index = flag ? position + size - 1 - i : position + i;
			value = (value << 8) | (bytes[index] & 0xFFL);
		}
		return value;
	}

	public int readUnsignedShort(byte[] bytes, int position) {
		return (int) read(bytes, position, 2);
	}

	public long readUnsignedInt(byte[] bytes, int position) {
		return read(bytes, position, 4);
	}
}
