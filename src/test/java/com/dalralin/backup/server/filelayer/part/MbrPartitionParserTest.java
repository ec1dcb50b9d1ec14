/*
 * Checks that MbrPartitionParser.readUnsignedInt reads each 4-byte sector field as a little-endian
 * unsigned number, moving through the buffer one field per call.
 */
package com.dalralin.backup.server.filelayer.part;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class MbrPartitionParserTest {

	/** The sector fields of a partition entry are little-endian and unsigned. */
	@Test
	public void sectorFieldsAreReadLittleEndianAndUnsigned() {
		// The bytes 00 08 00 00, read little-endian, give 0x00000800 = 2048. The next four bytes,
		// all FF, give 4294967295 and not −1, because the value is widened to a long.
		ByteBuffer entry = ByteBuffer.wrap(new byte[] { 0x00, 0x08, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF });
		assertEquals(2048L, MbrPartitionParser.readUnsignedInt(entry).longValue());
		assertEquals(4294967295L, MbrPartitionParser.readUnsignedInt(entry).longValue());
	}
}
