/*
 * Shared machinery of the storage tests: helpers that write and read a store header and its block
 * records, and decodeStore, which drives a read through a ReadBlockLayer. readStoreHeader fills
 * the store* fields that readStoreBlock and decodeStore then rely on. The header must therefore be
 * read into the same instance before any record. writeStoreHeader writes those same fields.
 * Subclasses implement run and use openFile and close around their files.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.backup.server.filelayer.io.InodeReader;
import com.dalralin.backup.server.filelayer.io.ReadBlockLayer;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A storage test that the command-line driver runs and times. The block store that the file task writes
 * and the other tasks read is: a header (magic, block size, key mode, compression flag, block count),
 * then one record a block (index, flags, length, checksum length, checksum, the encoded data).
 */
public abstract class TestTask {
	protected static final long STORE_MAGIC = 0xE9E4F8F1L;
	/**
	 * 4 bytes of magic, 4 of block size, 1 of mode, 1 of compression and 8 of count make 18 bytes,
	 * the layout writeStoreHeader writes and readStoreHeader reads.
	 */
	protected static final int HEADER_SIZE = 4 + 4 + 1 + 1 + 8;
	protected static final int IO_BUFFER_SIZE = 65536;

	/**
	 * Filled from the header by readStoreHeader and written back by writeStoreHeader. decodeStore
	 * treats mode 1 as encrypted and demands a key.
	 */
	protected int storeBlockSize;
	protected int storeMode;
	protected int storeCompression;
	protected long storeBlockCount;

	public abstract void run() throws ServerException;

	protected static BackingFile openFile(File file, boolean write) throws FileLayerException {
		return new BackingFile(file, write ? "rw" : "r", !write);
	}

	protected void writeStoreHeader(BufferedFileWriter writer) throws FileLayerException {
		try {
			// Seeking to 0 makes the header overwrite the first 18 bytes wherever the writer
			// stood. A caller that writes records afterwards must position the writer itself.
			writer.seek(0L);
			writer.writeUnsignedInt(STORE_MAGIC);
			writer.writeUnsignedInt(storeBlockSize);
			writer.writeUnsignedByte(storeMode);
			writer.writeUnsignedByte(storeCompression);
			writer.writeLong(storeBlockCount);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write the store header", e);
		}
	}

	protected void writeStoreBlock(BufferedFileWriter writer, Block block) throws FileLayerException {
		try {
			// The field order must mirror readStoreBlock: index, compressed flag (1 or 0), data
			// length, checksum length, checksum bytes, data. That makes each record 14 bytes plus
			// its checksum and data.
			writer.writeLong(block.index);
			writer.writeUnsignedByte(block.compressed ? 1 : 0);
			writer.writeUnsignedInt(block.length);
			writer.writeUnsignedByte(block.checksum.length);
			writer.write(block.checksum, 0, block.checksum.length);
			// Only length bytes starting at block.offset are written, so on reading, the data
			// starts at offset 0 of a fresh array.
			writer.write(block.data, block.offset, block.length);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write block " + block.index, e);
		}
	}

	protected void readStoreHeader(InodeReader reader) throws FileLayerException {
		try {
			// Seeking to 0 lets the header be read whatever the reader has already consumed. No
			// field is assigned until the magic number matches.
			reader.seek(0L);
			if (reader.readUnsignedInt() != STORE_MAGIC) {
				throw new FileLayerException("Not a block store");
			}
			storeBlockSize = (int) reader.readUnsignedInt();
			storeMode = reader.readUnsignedByte();
			storeCompression = reader.readUnsignedByte();
			storeBlockCount = reader.readLong();
		} catch (UtilException e) {
			throw new FileLayerException("Short or unreadable store header", e);
		}
	}

	/** Reads the next block record into block, with a data array of its own. */
	protected void readStoreBlock(InodeReader reader, Block block) throws FileLayerException {
		try {
			// The same Block is passed in for every record, so it is reset before the new fields
			// are filled.
			block.reset();
			block.index = reader.readLong();
			block.blockIndex = block.index;
			block.compressed = reader.readUnsignedByte() == 1;
			block.length = (int) reader.readUnsignedInt();
			// A record may hold at most twice the block size plus 64 bytes, which is 8256 for
			// 4096-byte blocks. A longer length counts as corruption and is rejected before an
			// array is allocated for it.
			if (block.length > 2 * storeBlockSize + 64) {
				throw new FileLayerException("Corrupt record of block " + block.index);
			}
			// The one-byte length field allows checksums of 0 to 255 bytes.
			block.checksum = new byte[reader.readUnsignedByte()];
			reader.readFully(block.checksum, 0, block.checksum.length);
			block.data = new byte[block.length];
			reader.readFully(block.data, 0, block.length);
		} catch (UtilException e) {
			throw new FileLayerException("Short or unreadable block record", e);
		}
	}

	/**
	 * Reads the store's blocks from begin to end (-1: open) through a block-reading layer of poolBlocks
	 * slots, decrypting with the key and inflating as each record says, checks each checksum and, if output
	 * is given, writes each block at its place in the image. Returns the number of blocks read.
	 */
	protected long decodeStore(File store, int poolBlocks, CryptoKey key, long begin, long end, BackingFile output)
			throws ServerException {
		BackingFile input = openFile(store, false);
		ReadBlockLayer layer = null;
		long blocks = 0L;
		try {
			InodeReader reader = new InodeReader(input, IO_BUFFER_SIZE);
			readStoreHeader(reader);
			// Checked before the layer is built, so an encrypted store without a key fails before
			// any record is read.
			if (storeMode == 1 && key == null) {
				throw new FileLayerException("The store " + store + " is encrypted: a key is needed");
			}
			// The key reaches the layer only for mode 1. For any other mode it is dropped even
			// when given.
			layer = new ReadBlockLayer(storeBlockSize, poolBlocks, storeCompression, storeMode, storeMode == 1 ? key : null);
			Block record = new Block();
			Block decoded = new Block();
			// i counts records read and advances only in the inner loop. Each pass of the outer
			// loop fills one batch and then empties it.
			for (long i = 0; i < storeBlockCount;) {
				// The layer is reset at the start of every batch so its poolBlocks slots are used
				// again.
				layer.reset();
				// A batch ends when the records run out or the layer's write index reaches
				// poolBlocks. Records outside the range are still read, which keeps the reader on
				// record boundaries, but they are not reserved.
				for (; i < storeBlockCount && layer.getWriteIndex() < poolBlocks; i++) {
					readStoreBlock(reader, record);
					if (inRange(record.index, begin, end)) {
						layer.reserveBlock(record);
					}
				}
				while (layer.hasUnread()) {
					layer.readBlock(decoded);
					// Each block is checked before it is written or counted, so a failed check
					// throws and leaves that block out of both the output and the count.
					layer.verifyChecksum(decoded);
					if (output != null) {
						// The block goes to byte offset index * storeBlockSize, for example 12288
						// for index 3 with 4096-byte blocks. slice() makes position 0 of the
						// buffer decoded.offset, so exactly length bytes are written.
						output.write(ByteBuffer.wrap(decoded.data, decoded.offset, decoded.length).slice(), decoded.index * storeBlockSize);
					}
					// Counts blocks that came out of the layer, so records skipped by the range
					// are not included.
					blocks++;
				}
			}
		} catch (InvalidArgumentException e) {
			// InvalidArgumentException is rewrapped, so callers only see FileLayerException from
			// this method.
			throw new FileLayerException(e);
		} catch (IOException e) {
			throw new FileLayerException("Cannot write the decoded image", e);
		} finally {
			// The layer is released only if it was built, and always before the input file is
			// closed.
			if (layer != null) {
				layer.release();
			}
			close(input);
		}
		return blocks;
	}

	protected static boolean inRange(long index, long begin, long end) {
		// Both ends are inclusive, and -1 opens a side. With begin 10 and end 20, indices 10 and
		// 20 pass and 21 fails; with begin -1 and end 5, every index up to 5 passes.
		return (begin == -1L || index >= begin) && (end == -1L || index <= end);
	}

	protected static void close(BackingFile file) {
		// Accepting null lets finally blocks call this whatever happened before them.
		if (file != null) {
			file.close();
		}
	}
}
