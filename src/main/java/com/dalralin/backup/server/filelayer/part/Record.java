/*
 * A reusable slot whose value is set by callers and whose data array is allocated once, at the
 * given size, and wrapped by one ByteBuffer that shares its bytes.
 */
package com.dalralin.backup.server.filelayer.part;

import java.nio.ByteBuffer;

/**
 * One entry of a partition-part file: a long value and a data field of fixed size.
 */
public class Record {
	public static int counter = 0;
	/** Flag read by the loops over records; it stays 0. */
	public static int LOOP_FLAG = 0;

	private long value;
	private final byte[] data;
	private final ByteBuffer dataBuffer;

	public Record(int size) {
		data = new byte[size];
		dataBuffer = ByteBuffer.wrap(data);
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public byte[] getData() {
		return data;
	}

	public ByteBuffer getDataBuffer() {
		return dataBuffer;
	}

	/** The data field, positioned at its start. */
	public ByteBuffer getBuffer() {
		// clear resets position to 0 and limit to capacity without touching the bytes, so each
		// caller starts at the beginning and can see the whole field.
		dataBuffer.clear();
		return dataBuffer;
	}

	/** The long value of the entry. */
	public long readLong() {
		return value;
	}
}
