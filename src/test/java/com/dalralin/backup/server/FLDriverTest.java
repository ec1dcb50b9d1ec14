/*
 * Exercises FLDriver's console commands by capturing what they print. The commands covered are the
 * layout of a range, listing and checking a store built from a small synthetic image, checksums of
 * the plain image, counting blocks in use, and round trips of a private key file. Each store test
 * writes a fresh image and runs a FileTask over it into the temporary folder.
 */
package com.dalralin.backup.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.task.test.FileTask;
import com.dalralin.util.InvalidArgumentException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FLDriverTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final FLDriver driver = new FLDriver();

	/** Runs a job and returns what it printed, one entry a line. */
	private String[] printed(Job job) throws Exception {
		// Swaps System.out for an autoflushing stream over a byte buffer and restores the old
		// stream in the finally, even when the job throws. Splitting on newlines drops trailing
		// empty entries, so a final line break adds no element.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString().split("\n");
	}

	/**
	 * Lets the lambdas throw checked exceptions, which Runnable would not allow.
	 */
	private interface Job {
		void run() throws Exception;
	}

	/** An image of 3 blocks and a tail: a compressible block, a random block, a zero block. */
	private File image() throws Exception {
		byte[] bytes = new byte[3 * 4096 + 100];
		java.util.Arrays.fill(bytes, 0, 4096, (byte) 7);
		// Fills every byte from a generator seeded with 5, so each run gets the same bytes. The
		// next two lines then set block 0 to a repeated 7 and block 2 (bytes 8192 to 12287) to
		// zeros, which leaves block 1 and the 100-byte tail random.
		new java.util.Random(5).nextBytes(bytes);
		java.util.Arrays.fill(bytes, 0, 4096, (byte) 7);
		java.util.Arrays.fill(bytes, 8192, 12288, (byte) 0);
		File file = folder.newFile("image");
		Files.write(file.toPath(), bytes);
		return file;
	}

	private File store(File image) throws Exception {
		// Writes the store named "store" from the image into the temporary folder.
		new FileTask(4096, 256, image, folder.getRoot(), "store", 0, 1, 0, null).run();
		return new File(folder.getRoot(), "store");
	}

	@Test
	public void printLayoutListsSegmentsAndTheirOffsets() throws Exception {
		String[] lines = printed(() -> driver.printLayout("512", "2048"));
		assertEquals("512", lines[1]);
		assertEquals("2048", lines[3]);
		assertEquals("1024512", lines[6]);
		assertEquals("20481536", lines[7]);
	}

	@Test(expected = InvalidArgumentException.class)
	public void printLayoutRefusesAnEmptyRange() throws Exception {
		driver.printLayout("4096", "512");
	}

	@Test
	public void runWithRangeListsTheStoredRecordsOfTheRange() throws Exception {
		File store = store(image());
		String[] lines = printed(() -> driver.runWithRange(store.getPath(), 1L, 2L, true));
		// The image's 3 full blocks plus the tail make 4 blocks. Block 1, the random one, is kept
		// stored at its full 4096 bytes, while the zero block 2 is compressed.
		assertTrue(lines[0].contains("4 blocks"));
		assertTrue(lines[1].startsWith("1\tstored\t4096\t"));
		assertTrue(lines[2].startsWith("2\tcompressed\t"));
		assertEquals(4, lines.length);
	}

	@Test
	public void runRangeReadsAndChecksTheBlocksOfTheRange() throws Exception {
		File store = store(image());
		// With -1 as the end, the range runs from block 1 to the last block, so blocks 1 and 2 and
		// the tail make 3.
		assertTrue(printed(() -> driver.runRange(store.getPath(), 1L, -1L))[0].startsWith("3 blocks read and checked"));
	}

	@Test
	public void runPlainGivesTheChecksumsThatTheStoreHolds() throws Exception {
		File image = image();
		String[] plain = printed(() -> driver.runPlain(image.getPath()));
		String[] stored = printed(() -> driver.runWithRange(store(image).getPath(), -1L, -1L, false));
		// Plain lines read as block, length and checksum, and stored lines read as block, kind,
		// length and checksum. The 100-byte tail, block 3, must therefore carry the same checksum
		// in both, and the next line checks the first line's checksum the same way.
		assertEquals("3\t100\t" + stored[3].split("\t")[3], plain[3]);
		assertEquals(plain[0].split("\t")[2], stored[0].split("\t")[3]);
	}

	@Test
	public void runIndexedCountsTheBlocksInUse() throws Exception {
		File image = image();
		// Of the four 4096-byte blocks counted from 0, block 2 is all zeros while the other three
		// hold data.
		assertTrue(printed(() -> driver.runIndexed(0, 4, 4096, image.getPath()))[0].startsWith("3 of 4 blocks in use"));
	}

	@Test
	public void privateKeyEncryptedWithAPasswordDecryptsToTheSameKey() throws Exception {
		String key = new File(folder.getRoot(), "key").getPath();
		String encrypted = new File(folder.getRoot(), "key.enc").getPath();
		String decrypted = new File(folder.getRoot(), "key.dec").getPath();
		// Output is captured only to keep the key generation's printing off the console.
		printed(() -> driver.writePrivateKey(key, 1024));
		// The key goes through decryptPrivateKey into one file and encryptPrivateKey into another
		// with one password, and the result must match the original bytes.
		driver.decryptPrivateKey(key, encrypted, "secret");
		driver.encryptPrivateKey(encrypted, decrypted, "secret");
		assertArrayEquals(Files.readAllBytes(new File(key).toPath()), Files.readAllBytes(new File(decrypted).toPath()));
	}

	@Test
	public void privateKeyEncryptedAndDecryptedInPlaceKeepsTheKey() throws Exception {
		String key = new File(folder.getRoot(), "key").getPath();
		printed(() -> driver.writePrivateKey(key, 1024));
		byte[] plain = Files.readAllBytes(new File(key).toPath());
		// This is the same round trip with source and target as one file, so each call must read
		// its input fully before writing.
		driver.decryptPrivateKey(key, key, "secret");
		driver.encryptPrivateKey(key, key, "secret");
		assertArrayEquals(plain, Files.readAllBytes(new File(key).toPath()));
	}
}
