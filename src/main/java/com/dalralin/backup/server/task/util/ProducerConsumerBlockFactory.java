/*
 * Supplies the objects for a commons-pool pool of Blocks. makeObject builds a Block with a data
 * array sized from the block size and the encryption type, a ByteBuffer over that same array and a
 * 16-byte checksum array. The other pool callbacks keep BasePoolableObjectFactory's defaults.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.filelayer.Block;

import java.nio.ByteBuffer;

import org.apache.commons.pool.BasePoolableObjectFactory;

/** Makes the pooled blocks that the block stream threads fill and empty: a data array of one block with its buffer. */
public class ProducerConsumerBlockFactory extends BasePoolableObjectFactory {
	private final int blockSize;
	private final int encryptionType;

	public ProducerConsumerBlockFactory(int blockSize, int encryptionType) {
		this.blockSize = blockSize;
		this.encryptionType = encryptionType;
	}

	@Override
	public Object makeObject() {
		Block block = new Block();
		// an encrypted block may grow by one cipher block of padding (8 bytes for Blowfish)
		block.data = new byte[encryptionType == 0 ? blockSize : blockSize + 8];
		// The buffer wraps data itself, so a write through either one is seen through the other.
		// With blockSize 4096 and a non-zero encryption type, both are 4104 bytes long.
		block.buffer = ByteBuffer.wrap(block.data);
		block.checksum = new byte[16];
		return block;
	}
}
