/*
 * Decodes a whole block store into an image file with a key. run empties the output, then passes
 * the store, the pool size and the key to TestTask.decodeStore with an open range of -1 to -1.
 * decodeStore writes each decoded block at its index times the store's block size.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;
import com.dalralin.util.crypto.KeyInfo;

import java.io.File;
import java.io.IOException;

/**
 * Reads a block store back into an image: each block is decrypted with the key, inflated, checked
 * against its checksum and written at its place in the output.
 */
public class KeyedTask extends TestTask {
	private final int poolBlocks;
	private final File output;
	private final File store;
	private final CryptoKey key;

	public KeyedTask(int poolBlocks, File output, File storeDir, String storeName, KeyInfo key) throws ServerException {
		this.poolBlocks = poolBlocks;
		this.output = output;
		this.store = new File(storeDir, storeName);
		// A null KeyInfo leaves the key null. decodeStore accepts that for a store whose header
		// mode is not 1 and rejects it with a FileLayerException for mode 1.
		this.key = (key == null) ? null : new CryptoKey(key.getMode(), key.getKey());
	}

	@Override
	public void run() throws ServerException {
		BackingFile image = openFile(output, true);
		try {
			// Truncating first means no bytes of an earlier, longer image survive past the blocks
			// this run writes.
			image.setLength(0L);
			long blocks = decodeStore(store, poolBlocks, key, -1L, -1L, image);
			System.out.println(blocks + " blocks written to " + output);
		} catch (IOException e) {
			throw new FileLayerException("Cannot write " + output, e);
		} finally {
			close(image);
		}
	}
}
