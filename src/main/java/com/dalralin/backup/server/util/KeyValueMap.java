/*
 * Collects string pairs in insertion order and writes them into a ByteBuffer in the form described
 * below. serializedLength gives the exact number of bytes serialize writes, so a caller sizes the
 * buffer with it first.
 */
package com.dalralin.backup.server.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Metadata of a file sent to the agent as key and value pairs. controlFlag is an opaque flag that
 * XMLElement reads; it stays false.
 * <p>
 * Serialized form: the pair count, then for each pair the key and the value, each as a length and its UTF-8
 * bytes; every number is a 4-byte big-endian int.
 */
public class KeyValueMap {
	public static boolean controlFlag = false;

	private final Map values = new LinkedHashMap();

	public void put(String key, String value) {
		values.put(key, value);
	}

	public int serializedLength() {
		// Four bytes for the pair count, plus two 4-byte lengths and the UTF-8 bytes per pair.
		// Example: one pair "a" and "bc" gives 4 + 8 + 1 + 2 = 15 bytes.
		int length = 4;
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			length += 8 + bytes(entry.getKey()).length + bytes(entry.getValue()).length;
		}
		return length;
	}

	/** Writes the pairs into buffer from offset on, without moving its position. */
	public void serialize(ByteBuffer buffer, int offset) {
		// Absolute puts leave the buffer's position and limit unchanged. The buffer must reach
		// offset plus serializedLength, or an IndexOutOfBoundsException is thrown.
		buffer.putInt(offset, values.size());
		offset += 4;
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			offset = putBytes(buffer, offset, bytes(entry.getKey()));
			offset = putBytes(buffer, offset, bytes(entry.getValue()));
		}
	}

	private static byte[] bytes(Object text) {
		// A null key or value is written as length 0 with no bytes after it.
		return text == null ? new byte[0] : ((String) text).getBytes(StandardCharsets.UTF_8);
	}

	private static int putBytes(ByteBuffer buffer, int offset, byte[] bytes) {
		buffer.putInt(offset, bytes.length);
		offset += 4;
		for (int i = 0; i < bytes.length; i++) {
			buffer.put(offset++, bytes[i]);
		}
		return offset;
	}
}
