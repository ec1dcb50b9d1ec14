/*
 * Fixes the serialized form of KeyValueMap: an int pair count, then for each pair an int byte
 * length and the UTF-8 bytes of the key, then the same for the value, in insertion order.
 */
package com.dalralin.backup.server.util;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class KeyValueMapTest {

	@Test
	public void pairsSerializedAsCountedLengthPrefixedUtf8() {
		KeyValueMap map = new KeyValueMap();
		map.put("path", "/é");
		map.put("mode", "");
		int length = map.serializedLength();
		// The value /é is 3 bytes because é takes two in UTF-8, and the empty value adds only its
		// length field, so the total is 4 + 15 + 12 = 31.
		assertEquals(4 + (4 + 4 + 4 + 3) + (4 + 4 + 4 + 0), length);

		ByteBuffer buffer = ByteBuffer.allocate(length + 2);
		// serialize writes from the given offset without moving the buffer position, so the test
		// moves it to 2 itself before reading.
		map.serialize(buffer, 2);
		assertEquals(0, buffer.position());
		buffer.position(2);
		assertEquals(2, buffer.getInt());
		assertEquals(4, buffer.getInt());
		byte[] key = new byte[4];
		buffer.get(key);
		assertEquals("path", new String(key));
		assertEquals(3, buffer.getInt());
		byte[] value = new byte[3];
		buffer.get(value);
		assertEquals("/é", new String(value, java.nio.charset.StandardCharsets.UTF_8));
		assertEquals(4, buffer.getInt());
		// Skips the 4 key bytes of mode.
		buffer.position(buffer.position() + 4);
		assertEquals(0, buffer.getInt());
		// Ending exactly at capacity shows that serializedLength counted every written byte.
		assertEquals(buffer.capacity(), buffer.position());
	}
}
