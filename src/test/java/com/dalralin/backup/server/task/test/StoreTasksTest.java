/*
 * Writes a generated image through FileTask into the temporary folder and reads it back through
 * KeyedTask. It checks a compressed round trip, an encrypted one that only its own key opens, a
 * checksum refusal after one stored byte changes, and refusal of a cut or foreign header. Every
 * test starts with store, which also fills the shared fields bytes and image that the read-back
 * output is compared against, so store must run before any comparison.
 */
package com.dalralin.backup.server.task.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BlockFailedChecksumException;
import com.dalralin.util.crypto.KeyInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoreTasksTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds the image content of the last store call, which the tests compare the read-back output
	 * with.
	 */
	private byte[] bytes;
	private File image;

	/**
	 * The image is 5 * 1024 + 10 = 5130 bytes, seeded with 3 so its content is the same on every
	 * run. Offsets 1024 to 3071 are then set to 1, which gives two 1024-long spans of one repeated
	 * value among random data and a 10-byte tail past the last whole 1024. The argument after the
	 * second 2 is 1 exactly when a key is given.
	 */
	private File store(String name, int alternate, KeyInfo key) throws Exception {
		bytes = new byte[5 * 1024 + 10];
		new Random(3).nextBytes(bytes);
		Arrays.fill(bytes, 1024, 3072, (byte) 1);
		image = folder.newFile();
		Files.write(image.toPath(), bytes);
		new FileTask(1024, 2, image, folder.getRoot(), name, alternate, 2, key == null ? 0 : 1, key).run();
		return new File(folder.getRoot(), name);
	}

	/**
	 * Restores the store into a sibling file with .out appended to its name and returns that
	 * file's whole content.
	 */
	private byte[] readBack(File store, KeyInfo key) throws Exception {
		File output = new File(folder.getRoot(), store.getName() + ".out");
		new KeyedTask(2, output, folder.getRoot(), store.getName(), key).run();
		return Files.readAllBytes(output.toPath());
	}

	@Test
	public void compressedStoreReadsBackToTheImage() throws Exception {
		assertArrayEquals(bytes(store("plain", 0, null)), bytes);
	}

	private byte[] bytes(File store) throws Exception {
		return readBack(store, null);
	}

	@Test
	public void encryptedStoreReadsBackWithItsKeyOnly() throws Exception {
		KeyInfo key = new KeyInfo(1, 48);
		File store = store("encrypted", 1, key);
		assertArrayEquals(bytes, readBack(store, key));
		// A second KeyInfo built from the same arguments must still be refused with
		// FileLayerException.
		try {
			readBack(store, new KeyInfo(1, 48));
			fail("read with another key");
		} catch (FileLayerException expected) {
		}
		try {
			// RangeTask is given no key at all, and the encrypted store must refuse it as well.
			new RangeTask(2, folder.getRoot(), store.getName(), -1L, -1L).run();
			fail("read without a key");
		} catch (FileLayerException expected) {
		}
	}

	@Test(expected = BlockFailedChecksumException.class)
	public void blockWithAChangedByteIsRefused() throws Exception {
		File store = store("changed", 1, null);
		// Flips the lowest bit of the store's last byte in place and closes the file before
		// reading back, so the read has to throw BlockFailedChecksumException.
		RandomAccessFile file = new RandomAccessFile(store, "rw");
		file.seek(file.length() - 1);
		int last = file.read();
		file.seek(file.length() - 1);
		file.write(last ^ 1);
		file.close();
		bytes(store);
	}

	@Test
	public void shortOrForeignHeaderIsRefused() throws Exception {
		File store = store("short", 0, null);
		// The first header is the store's own first 10 bytes and the second is 64 zero bytes; each
		// write replaces the whole file before the read is tried.
		for (byte[] header : new byte[][] { Arrays.copyOf(Files.readAllBytes(store.toPath()), 10), new byte[64] }) {
			Files.write(store.toPath(), header);
			try {
				new FlaggedRangeTask(folder.getRoot(), store.getName(), -1L, -1L, true).run();
				fail("header accepted");
			} catch (FileLayerException expected) {
			}
		}
	}
}
