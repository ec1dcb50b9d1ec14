/*
 * Decoding side of the block layer: it is built with encoding true and compression level 0, so
 * only decrypt and decompress are allowed. Each block taken from the ring by the superclass is
 * decrypted, inflated, or both, depending on its compressed flag and on mode 1. prepare() followed
 * by process() decodes one block on its own.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class ReadBlockLayer extends AbstractDecodingLayer implements
		BlockReader {
	private static Logger log = Logger.getLogger(ReadBlockLayer.class
			.getName());

	public ReadBlockLayer(int blockSize, int poolSize, int blockLength,
			int mode, CryptoKey key) throws ServerException,
			InvalidArgumentException {
		super(blockSize, poolSize, blockLength, 0, mode, key, true);
	}

	@Override
	public void readBlock(Block rblock) throws FileLayerException,
			BlockNotFoundException, BlockFailedChecksumException {
		boolean fc = FlowGuard.enabled;
		// Normally exactly one decode path runs. With FlowGuard.enabled set, the later tests are
		// also evaluated against rblock as the earlier step left it.
		super.readBlock(rblock);
		decode: {
			if ((rblock.compressed) && (this.mode == 1)) {
				decryptAndInflate(rblock);
				if (!fc)
					break decode;
			}
			if (rblock.compressed) {
				inflateOnly(rblock);
				if (!fc)
					break decode;
			}
			if (this.mode == 1) {
				decryptOnly(rblock);
			}
		}
		if (log.isDebugEnabled())
			log.debug(DEBUG_PREFIX + rblock.toString());
	}

	/**
	 * The 16 bytes are never written by this class.
	 */
	private final byte[] iv = new byte[16];

	/** The IV buffer that the blocks carry; the cipher takes its IV from the key. */
	public byte[] getIv() {
		return iv;
	}

	public ByteBuffer getIvBuffer() {
		// Each call wraps the same array, so every returned buffer sees the same bytes.
		return ByteBuffer.wrap(iv);
	}

	/** Empties the ring and puts block into it. */
	public void prepare(Block block) throws FileLayerException {
		reset();
		reserveBlock(block);
	}

	/** Takes the block back out of the ring, decrypted and inflated. */
	public void process(Block block) throws FileLayerException {
		try {
			readBlock(block);
		} catch (BlockNotFoundException e) {
			// A missing block is reported as a FileLayerException, so callers of process handle
			// one exception type.
			throw new FileLayerException("No block to decode", e);
		}
	}

	public void close() {
		release();
	}

	/**
	 * The decrypted bytes land in cipherBuffer through secondaryBlock, and the inflated result
	 * lands in buffer through primaryBlock. Decrypting comes first because the encoded form is
	 * compressed data that was then encrypted.
	 */
	private void decryptAndInflate(Block rblock) throws FileLayerException,
			BlockNotFoundException, BlockFailedChecksumException {
		decryptBlock(rblock, this.secondaryBlock);
		decompressBlock(this.secondaryBlock, this.primaryBlock);
		this.primaryBlock.copyTo(rblock);
	}

	private void inflateOnly(Block rblock) throws FileLayerException,
			BlockNotFoundException, BlockFailedChecksumException {
		decompressBlock(rblock, this.primaryBlock);
		this.primaryBlock.copyTo(rblock);
	}

	private void decryptOnly(Block rblock) throws FileLayerException,
			BlockNotFoundException, BlockFailedChecksumException {
		decryptBlock(rblock, this.secondaryBlock);
		this.secondaryBlock.copyTo(rblock);
	}

	private static final String DEBUG_PREFIX = ""
			.intern();
}
