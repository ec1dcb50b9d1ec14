package com.dalralin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ByteCodecTest {

	@Test
	public void valuesRoundTripBigEndian() throws Exception {
		byte[] b = new byte[15];
		int offset = ByteCodec.writeLong(b, 0, 0x0102030405060708L);
		offset += ByteCodec.putInt(b, offset, 3790071303L);
		offset += ByteCodec.writeShort(b, offset, 0xBEEF);
		ByteCodec.encodeBoolean(b, offset, true);
		assertEquals(14, offset);
		assertEquals(1, b[0]);
		assertEquals(8, b[7]);
		assertEquals(0x0102030405060708L, ByteCodec.readLong(b, 0));
		assertEquals(3790071303L, ByteCodec.getInt(b, 8));
		assertEquals((int) 3790071303L, ByteCodec.readInt(b, 8));
		assertEquals(0xBEEF, ByteCodec.readShort(b, 12));
		assertTrue(ByteCodec.decodeBoolean(b, 14));
		assertEquals("01020304", ByteCodec.toHex(new byte[] { 1, 2, 3, 4 }));
	}

	@Test
	public void accessOutsideTheBufferRefused() throws Exception {
		byte[] b = new byte[8];
		ByteCodec.writeLong(b, 0, -1L);
		try {
			ByteCodec.readLong(b, 1);
			fail("read past the end");
		} catch (UtilException expected) {
		}
		try {
			ByteCodec.putInt(b, -1, 1);
			fail("wrote before the start");
		} catch (UtilException expected) {
		}
	}
}
