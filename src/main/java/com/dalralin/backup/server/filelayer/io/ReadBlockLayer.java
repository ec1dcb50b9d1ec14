package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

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
