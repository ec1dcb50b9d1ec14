/*
 * Keeps a fixed set of Block slots and a byte array sized from the block size and count, used as a
 * sequential queue. reserveBlock takes the next free slot and advances the write index. readBlock
 * hands the slot at the read index to the caller's block and advances the read index, so reads
 * never pass writes. rewind replays the reserved slots, and reset empties the buffer. One shared
 * digest backs computeChecksum, which stores a block's digest, and verifyChecksum, which compares
 * against it.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.ChecksumDigest;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKeyUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class BlockBuffer implements BlockReader, BlockBufferView {
	private static Logger log = Logger.getLogger(BlockBuffer.class.getName());
	/**
	 * One slot per block, addressed by readIndex and writeIndex.
	 */
	protected Block blocks[];
	protected byte buffer[];
	protected ByteBuffer byteBuffer;
	/**
	 * Next slot readBlock uses; it is never greater than writeIndex.
	 */
	protected int readIndex;
	/**
	 * Count of reserved slots; once it equals blockCount, reserveBlock throws BufferFullException.
	 */
	protected int writeIndex;
	protected int blockSize;
	protected int blockCount;
	protected int mode;
	/**
	 * A single digest is reused by both checksum methods, and each resets it first so no earlier
	 * data is mixed in.
	 */
	protected ChecksumDigest checksum;
	private static final String[] MESSAGE_PARTS = { decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("") };

	// Reverses the XOR applied to the stored message fragments
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles by position: character 7 gives 7 % 5 = 2, key 70, and XOR with the
			// same key undoes itself.
			switch (i % 5) {
			case 0:
				key = 31;
				break;
			case 1:
				key = 57;
				break;
			case 2:
				key = 70;
				break;
			case 3:
				key = 29;
				break;
			default:
				key = 111;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public BlockBuffer(int blockSize, int blockCount, int mode)
			throws ServerException, InvalidArgumentException {
		this.blockCount = blockCount;
		this.blockSize = blockSize;
		this.mode = mode;
		initialize();
	}

	private void initialize() throws ServerException, InvalidArgumentException {
		boolean fastPath = IoOptions.fastPath;

		this.readIndex = 0;
		this.writeIndex = 0;

		int offset = CryptoKeyUtil.randomInt(1);
		int alignedBlockSize = this.blockSize + offset;

		if (this.mode == 1) {
			this.buffer = new byte[alignedBlockSize * this.blockCount];
			if (fastPath) {
				this.buffer = new byte[this.blockSize * this.blockCount];
			}
		} else {
			this.buffer = new byte[this.blockSize * this.blockCount];
		}
		// The ByteBuffer wraps the same array, so a change made through either one shows in the
		// other.
		this.byteBuffer = ByteBuffer.wrap(this.buffer);
		this.blocks = new Block[this.blockCount];
		for (int i = 0; i < this.blockCount; i++) {
			this.blocks[i] = new Block();
			if (fastPath)
				break;
		}

		this.checksum = new ChecksumDigest();
	}

	@Override
	public void rewind() {
		this.readIndex = 0;
		// Only the read side returns to the start; reserved slots stay, so the same blocks can be
		// read again in order.
		this.byteBuffer.rewind();
	}

	@Override
	public void reset() {
		this.readIndex = 0;
		this.writeIndex = 0;
		// clear() resets position and limit without zeroing bytes; the slots are just reused.
		this.byteBuffer.clear();
	}

	@Override
	public int reserveBlock(Block blockMeta) throws FileLayerException,
			BufferFullException {
		if (this.writeIndex == this.blockCount) {
			throw new BufferFullException();
		}

		Block block = this.blocks[this.writeIndex];
		// Captured before the increment, so the caller gets the slot just filled; the first call
		// returns 0 and leaves writeIndex at 1.
		int writeIndex = this.writeIndex;

		blockMeta.readBlock(block);

		this.writeIndex += 1;

		return writeIndex;
	}

	@Override
	public void readBlock(Block block) throws FileLayerException,
			BlockNotFoundException {
		// An empty or fully read buffer has equal indexes, so this throws instead of returning a
		// block.
		if (this.readIndex == this.writeIndex) {
			throw new BlockNotFoundException();
		}

		this.blocks[this.readIndex].readBlock(block);
		this.readIndex += 1;
	}

	@Override
	public boolean hasUnread() {
		if (this.readIndex == this.writeIndex) {
			return false;
		}
		return true;
	}

	@Override
	public int getBlockSize() {
		return this.blockSize;
	}

	@Override
	public int getBlockCount() {
		return this.blockCount;
	}

	@Override
	public int getReadIndex() {
		return this.readIndex;
	}

	@Override
	public int getWriteIndex() {
		return this.writeIndex;
	}

	/**
	 * Drops the arrays and the wrapper; afterwards getBuffer and getByteBuffer return null.
	 */
	public void release() {
		if (this.blocks != null) {
			this.blocks = null;
		}
		if (this.buffer != null) {
			this.buffer = null;
		}
		if (this.byteBuffer != null)
			this.byteBuffer = null;
	}

	@Override
	public byte[] getBuffer() {
		return this.buffer;
	}

	@Override
	public ByteBuffer getByteBuffer() {
		return this.byteBuffer;
	}

	public void verifyChecksum(Block block)
			throws BlockFailedChecksumException {
		this.checksum.reset();
		// Only length bytes from offset are hashed, the same range computeChecksum uses, so
		// matching data gives equal digests.
		this.checksum.update(block.data, block.offset, block.length);
		byte mychecksum[] = this.checksum.digest();
		String mesg;
		if (!Arrays.equals(mychecksum, block.checksum)) {
			mesg = MESSAGE_PARTS[5]
					+ block.blockIndex + MESSAGE_PARTS[0] + MESSAGE_PARTS[2]
					+ ByteCodec.encode(mychecksum) + MESSAGE_PARTS[4]
					+ ByteCodec.encode(block.checksum) + MESSAGE_PARTS[1];

			throw new BlockFailedChecksumException(mesg);
		}

		// The message is built only when debug logging is on.
		if (log.isDebugEnabled()) {
			mesg = MESSAGE_PARTS[5] + block.blockIndex
					+ MESSAGE_PARTS[3] + ByteCodec.encode(mychecksum)
					+ MESSAGE_PARTS[4]
					+ ByteCodec.encode(block.checksum) + MESSAGE_PARTS[1];

			log.debug(mesg);
		}
	}

	protected void computeChecksum(Block block) {
		this.checksum.reset();
		this.checksum.update(block.data, block.offset, block.length);
		// The fresh digest is stored on the block for a later verifyChecksum.
		block.checksum = this.checksum.digest();
	}
}
