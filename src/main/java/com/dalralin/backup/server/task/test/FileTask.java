/*
 * For each of count passes, the store file is truncated and rewritten. It gets a header, then one
 * record per block read from the image and encoded, then the header again with the final block
 * count. A FileChannelBlockReader fills the EncodingLayer's block ring from the image's channel,
 * and the inner loop drains every block the ring holds before the next read.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.AbstractDecodingLayer;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.backup.server.filelayer.io.FileChannelBlockReader;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;
import com.dalralin.util.crypto.KeyInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Writes an image into a block store: the image is read in blocks through a block ring, each block is
 * checksummed, compressed (unless alternate is 1) and, with a key, encrypted. The store is written count
 * times over, for timing.
 */
public class FileTask extends TestTask {
	private static final int COMPRESSION_LEVEL = 6;

	private final int blockSize;
	private final int poolBlocks;
	private final File image;
	private final File store;
	private final int compression;
	private final int count;
	private final int keyFlag;
	private final CryptoKey key;

	public FileTask(int blockSize, int poolBlocks, File image, File outDir, String outName, int alternate, int count,
			int keyFlag, KeyInfo key) throws ServerException, InvalidArgumentException {
		if (blockSize <= 0 || poolBlocks <= 0 || count <= 0) {
			throw new InvalidArgumentException("Block size, pool and count must be positive");
		}
		if (keyFlag == 1 && key == null) {
			throw new InvalidArgumentException("Encryption needs a key");
		}
		this.blockSize = blockSize;
		this.poolBlocks = poolBlocks;
		this.image = image;
		this.store = new File(outDir, outName);
		// Example: alternate 1 gives compression 0, stored as is; any other value gives 1,
		// compressed at COMPRESSION_LEVEL.
		this.compression = (alternate == 1) ? 0 : 1;
		this.count = count;
		this.keyFlag = keyFlag;
		// Only keyFlag 1 builds a key, from the KeyInfo's mode and key bytes; the check above has
		// already rejected keyFlag 1 without a key.
		this.key = (keyFlag == 1) ? new CryptoKey(key.getMode(), key.getKey()) : null;
	}

	@Override
	public void run() throws ServerException {
		for (int pass = 0; pass < count; pass++) {
			writeStore();
		}
	}

	private void writeStore() throws ServerException {
		FileInputStream input = null;
		BackingFile output = null;
		EncodingLayer layer = null;
		try {
			input = new FileInputStream(image);
			output = openFile(store, true);
			// Truncated so that a longer store from an earlier pass leaves no tail bytes.
			output.setLength(0L);
			layer = new EncodingLayer(blockSize, poolBlocks, compression, keyFlag, key);
			FileChannelBlockReader reader = new FileChannelBlockReader(layer, input.getChannel());
			BufferedFileWriter writer = new BufferedFileWriter(output, IO_BUFFER_SIZE, null);
			// These TestTask fields are set before the first header write so that it carries this
			// pass's layout; the block count starts at zero and the second header write carries
			// the final count.
			storeBlockSize = blockSize;
			storeMode = keyFlag;
			storeCompression = compression;
			storeBlockCount = 0L;
			writeStoreHeader(writer);
			Block raw = new Block();
			Block encoded = new Block();
			while (reader.read() != -1) {
				while (layer.hasUnread()) {
					layer.readBlock(raw);
					layer.encode(raw, encoded);
					writeStoreBlock(writer, encoded);
					storeBlockCount++;
				}
			}
			writeStoreHeader(writer);
			writer.close();
		} catch (InvalidArgumentException e) {
			throw new FileLayerException(e);
		} catch (IOException e) {
			throw new FileLayerException("Cannot write the store " + store + " from " + image, e);
		} finally {
			// On success and on failure alike, the layer is released, then the store is closed,
			// then the image.
			if (layer != null) {
				layer.release();
			}
			close(output);
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				// nothing to do: the image is only read
			}
		}
	}

	/** The write side of the decoding layer: checksum, compress, encrypt. */
	private static class EncodingLayer extends AbstractDecodingLayer {
		private final boolean compress;

		EncodingLayer(int blockSize, int poolBlocks, int compression, int mode, CryptoKey key)
				throws ServerException, InvalidArgumentException {
			super(blockSize, poolBlocks, compression, COMPRESSION_LEVEL, mode, key, false);
			this.compress = compression == 1;
		}

		/**
		 * The checksum is taken from the raw block before compression and encryption, so it covers
		 * the plain data. Both steps go through the layer's primaryBlock and secondaryBlock, which
		 * every call overwrites, so the result is copied out into encoded.
		 */
		void encode(Block raw, Block encoded) throws FileLayerException {
			computeChecksum(raw);
			Block current = raw;
			if (compress) {
				inflateBlock(current, primaryBlock);
				current = primaryBlock;
			}
			if (mode == 1) {
				encryptBlock(current, secondaryBlock);
				current = secondaryBlock;
			}
			current.copyTo(encoded);
		}
	}
}
