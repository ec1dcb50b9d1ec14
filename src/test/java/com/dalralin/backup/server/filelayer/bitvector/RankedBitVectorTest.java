/*
 * Tests rank, the count of set bits before a position, on small vectors loaded from bytes. It also
 * tests the round trip of a vector through a BackingFile at an offset and the refusal of an
 * out-of-range rank or a bad magic number.
 */
package com.dalralin.backup.server.filelayer.bitvector;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RankedBitVectorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Bits 0, 3, 64 and 129 of 130. */
	private RankedBitVector vector() throws Exception {
		RankedBitVector vector = new RankedBitVector(130);
		// Bits are held least significant first: 9 in byte 0 sets bits 0 and 3, 1 in byte 8 sets
		// bit 64, and 2 in byte 16 sets bit 129. setBytes returns the 4 bits it set.
		byte[] bits = new byte[17];
		bits[0] = 9;
		bits[8] = 1;
		bits[16] = 2;
		assertEquals(4, vector.setBytes(bits, bits.length));
		return vector;
	}

	@Test
	public void rankCountsTheSetBitsBeforeAPositionAcrossWords() throws Exception {
		RankedBitVector vector = vector();
		// rank leaves out the position itself. rank(4) is 2 for bits 0 and 3, rank(64) is still 2,
		// and rank(65) is 3 once bit 64 counts. Bit 129 is never counted because the positions
		// stop at 129.
		int[] expected = { 0, 1, 1, 2, 2, 2, 3, 3 };
		long[] positions = { 0, 1, 3, 4, 63, 64, 65, 129 };
		for (int i = 0; i < positions.length; i++) {
			assertEquals("rank " + positions[i], expected[i], vector.rank(positions[i]));
		}
	}

	@Test
	public void rankPastTheLoadedBytesCountsAllTheirSetBits() throws Exception {
		RankedBitVector vector = new RankedBitVector(200);
		// Only one byte is loaded into the 200 bits, and its two set bits are all that rank(199)
		// finds.
		assertEquals(2, vector.setBytes(new byte[] { 9 }, 1));
		assertEquals(2, vector.rank(199));
	}

	@Test
	public void vectorWrittenToAFileReadsBackWithItsRanks() throws Exception {
		File file = folder.newFile();
		BackingFile backing = new BackingFile(file, "rw", false);
		vector().writeTo(backing, 10L);
		// The vector is read back at offset 10 here from the open file, and on the next line from
		// the file's bytes at index 10.
		RankedBitVector stored = new RankedBitVector(backing, 10L);
		assertEquals(3, stored.rank(129));
		assertEquals(2, new RankedBitVector(Files.readAllBytes(file.toPath()), 10).rank(64));
		backing.close();
	}

	@Test(expected = FileLayerException.class)
	public void rankBeyondTheVectorIsRefused() throws Exception {
		// 192 lies past the 130 bits, whereas rank(199) on the 200-bit vector above is accepted.
		vector().rank(192);
	}

	@Test(expected = FileLayerException.class)
	public void vectorWithABadMagicNumberIsRefused() throws Exception {
		File file = folder.newFile();
		BackingFile backing = new BackingFile(file, "rw", false);
		vector().writeTo(backing, 0L);
		backing.close();
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Flips one bit of the first byte, which belongs to the magic number written at offset 0.
		bytes[0] ^= 1;
		new RankedBitVector(bytes, 0);
	}
}
