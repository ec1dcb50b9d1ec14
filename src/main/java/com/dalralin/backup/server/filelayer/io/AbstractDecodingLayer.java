/*
 * Turns blocks into compressed or encrypted form and back, writing each result into buffers owned
 * by this layer and pointing a result block at the bytes written. The encoding flag picks the
 * direction. When it is true, decompressBlock and decryptBlock may run; when it is false,
 * inflateBlock and encryptBlock may run. Each call writes at the current bufferPos or cipherPos
 * and moves it past its output, so several results can share one round. reset() must be called
 * between rounds to return both positions to zero. Encryption exists only in mode 1, where the
 * cipher and its buffer are created.
 */
package com.dalralin.backup.server.filelayer.io;

import com.jcraft.jzlib.ZStream;
import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.net.ProtocolConstants;
import com.dalralin.backup.server.web.screens.ScreenCounter;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKey;
import com.dalralin.util.crypto.CryptoKeyUtil;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

public abstract class AbstractDecodingLayer extends BlockBuffer {

	private static Logger log = Logger
			.getLogger(AbstractDecodingLayer.class.getName());

	/**
	 * Every public transform checks this flag and throws if it is called in the wrong direction;
	 * it also chooses how the zlib stream is initialised and which way the cipher is created.
	 */
	protected boolean encoding;
	/**
	 * Holds zlib and Inflater output, sized blockSize * blockCount so that one slot per pooled
	 * block fits before reset() is needed.
	 */
	protected byte[] buffer;
	protected ByteBuffer byteBuffer;
	/**
	 * Holds cipher output and is allocated only in mode 1; each slot is cipherBufferSize bytes so
	 * that a block plus its cipher overhead fits.
	 */
	protected byte[] cipherBuffer;
	protected ByteBuffer cipherByteBuffer;
	/**
	 * Next free byte in buffer; each result block adds its length here.
	 */
	protected int bufferPos;
	protected int cipherPos;
	protected int cipherBufferSize;
	protected int blockLength;
	protected int compressionLevel;
	protected CryptoKey key;
	/**
	 * Scratch blocks that subclasses use as intermediate results when chaining decrypt and
	 * decompress.
	 */
	protected Block primaryBlock;
	protected Block secondaryBlock;
	protected Block tempBlock;
	protected Cipher cipher;
	protected ZStream zStream;
	protected Inflater inflater;

	public AbstractDecodingLayer(int blockSize, int poolSize, int blockLength,
			int compressionLevel, int mode, CryptoKey key, boolean encoding)
			throws ServerException, InvalidArgumentException {
		super(blockSize, poolSize, mode);
		this.encoding = encoding;
		this.blockLength = blockLength;
		this.compressionLevel = compressionLevel;
		ProtocolConstants.checkFlag(this.blockLength);
		this.key = key;
		ProtocolConstants.checkFlagMatches(this.mode, this.key);
		// Each cipher slot is one block plus the overhead reported for one block; for example,
		// blockSize 4096 with an overhead of n gives slots of 4096 + n bytes.
		this.cipherBufferSize = (this.blockSize + CryptoKeyUtil.getBlockOverhead(1));
		// Must come last because it reads blockSize and blockCount from the superclass and the
		// mode and key set above.
		initStreams();
	}

	/**
	 * When encoding is true, zStream is set up for inflate, and also for deflate when
	 * FlowGuard.enabled is set; otherwise it is set up for deflate at compressionLevel. A zlib
	 * error here surfaces through checkZResult as a FileLayerException.
	 */
	private void initStreams() throws ServerException {
		this.zStream = new ZStream();
		if (this.encoding) {
			checkZResult(this.zStream.inflateInit());
			if (FlowGuard.enabled) {
				checkZResult(this.zStream.deflateInit(this.compressionLevel));
			}
		} else {
			checkZResult(this.zStream.deflateInit(this.compressionLevel));
		}
		this.inflater = new Inflater();
		this.buffer = new byte[this.blockSize * this.blockCount];
		this.byteBuffer = ByteBuffer.wrap(this.buffer);
		this.bufferPos = 0;
		// Outside mode 1, cipher, cipherBuffer and cipherByteBuffer stay null, which is why rewind
		// and reset test cipherByteBuffer before touching it.
		if (this.mode == 1) {
			this.cipherBuffer = new byte[this.cipherBufferSize * this.blockCount];
			this.cipherByteBuffer = ByteBuffer.wrap(this.cipherBuffer);
			this.cipherPos = 0;
			try {
				// The cipher direction is the inverse of the encoding flag.
				this.cipher = CryptoKeyUtil.createCipher(this.key, !this.encoding);
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
		}
		this.primaryBlock = new Block();
		this.secondaryBlock = new Block();
		this.tempBlock = new Block();
	}

	@Override
	public void rewind() {
		super.rewind();
		if (this.cipherByteBuffer != null) {
			this.cipherByteBuffer.rewind();
		}
		this.byteBuffer.rewind();
	}

	@Override
	public void reset() {
		super.reset();
		if (this.cipherByteBuffer != null) {
			this.cipherPos = 0;
			this.cipherByteBuffer.clear();
		}
		this.bufferPos = 0;
		this.byteBuffer.clear();
	}

	@Override
	public void release() {
		super.release();
		if (this.zStream != null) {
			this.zStream.free();
			this.zStream = null;
		}
		if (this.cipher != null) {
			this.cipher = null;
		}
		if (this.buffer != null) {
			this.buffer = null;
		}
		if (this.byteBuffer != null) {
			this.byteBuffer = null;
		}
		if (this.cipherBuffer != null) {
			this.cipherBuffer = null;
		}
		if (this.cipherByteBuffer != null)
			this.cipherByteBuffer = null;
	}

	/**
	 * Any nonzero zlib result code becomes a FileLayerException, with zStream.msg in the text when
	 * zlib supplied one.
	 */
	protected void checkZResult(int result) throws FileLayerException {
		if (result != 0) {
			if (this.zStream.msg != null) {
				throw new FileLayerException(ZLIB_RESULT_PREFIX
						+ this.zStream.msg + ZLIB_MESSAGE_SUFFIX);
			}
			throw new FileLayerException(ZLIB_RESULT_FAILED);
		}
	}

	/**
	 * Compresses block with zStream.deflate and flush mode 4, writing into buffer at bufferPos;
	 * rblock starts as a copy of block. Only on result 1, end of stream, and only when the output
	 * is shorter than the input does rblock switch to the compressed bytes. For example, 4096
	 * bytes in and 1200 out gives rblock length 1200 and moves bufferPos by 1200; 4100 out leaves
	 * rblock as the uncompressed copy and bufferPos unchanged.
	 */
	protected void inflateBlock(Block block, Block rblock)
			throws FileLayerException {
		boolean fc = FlowGuard.enabled;
		if (this.encoding) {
			throw new FileLayerException(INFLATE_BLOCK_WRONG_MODE);
		}
		block.copyTo(rblock);
		int zAvailable = this.buffer.length - this.bufferPos;
		this.zStream.next_in = block.data;
		this.zStream.next_in_index = block.offset;
		this.zStream.avail_in = block.length;
		this.zStream.next_out = this.buffer;
		this.zStream.next_out_index = this.bufferPos;
		this.zStream.avail_out = zAvailable;
		int rc = this.zStream.deflate(4);
		// Bytes produced equal the drop in avail_out.
		int written = zAvailable - this.zStream.avail_out;
		if (rc == 1) {
			if (written < block.length) {
				rblock.compressed = true;
				rblock.data = this.buffer;
				rblock.buffer = this.byteBuffer;
				rblock.offset = this.bufferPos;
				rblock.length = written;
				this.bufferPos += rblock.length;
			}
		} else {
			// When FlowGuard.enabled is set, messages accumulate. Result -2 also increments
			// ScreenCounter.count and falls through to the final else, so its text is the
			// stream-error message followed by the failure message.
			StringBuffer sb = new StringBuffer();
			// with the flow flag clear, a result code adds only its own message
			codes: {
				if (rc == -2) {
					sb.append(INFLATE_BLOCK_STREAM_ERROR);
					if (!fc)
						break codes;
					ScreenCounter.count++;
				}
				if (rc == -5) {
					sb.append(INFLATE_BLOCK_BUF_ERROR);
					if (fc)
						sb.append(INFLATE_BLOCK_FAILED);
				} else {
					sb.append(INFLATE_BLOCK_FAILED);
				}
			}
			if (this.zStream.msg != null) {
				sb.append(ZLIB_MESSAGE_PREFIX).append(
						this.zStream.msg)
						.append(ZLIB_MESSAGE_SUFFIX);
				if (fc)
					sb.append("");
			} else {
				sb.append("");
			}
			log.error(INFLATE_BLOCK_LOG_PREFIX + sb.toString());
			throw new FileLayerException(sb.toString());
		}
		// Reached only after a successful end of stream; deflate is set up again so the next block
		// starts its own stream.
		checkZResult(this.zStream.deflateInit(this.compressionLevel));
	}

	/**
	 * Allowed only when encoding is true; the work is done with java.util.zip.Inflater, not
	 * zStream.
	 */
	protected void decompressBlock(Block block, Block rblock)
			throws FileLayerException {
		if (!this.encoding) {
			throw new FileLayerException(DECOMPRESS_WRONG_MODE);
		}
		inflateSegment(block, rblock);
	}

	private void inflateSegment(Block block, Block rblock)
			throws FileLayerException {
		block.copyTo(rblock);
		int inflaterAvailable = this.buffer.length - this.bufferPos;
		// Resetting before each block makes every block an independent zlib stream.
		this.inflater.reset();
		this.inflater.setInput(block.data, block.offset,
				block.length);
		try {
			// Returns the number of bytes written into buffer from bufferPos onward, and that
			// count becomes the result length; the result is marked uncompressed.
			int numWritten = this.inflater.inflate(this.buffer, this.bufferPos,
					inflaterAvailable);
			rblock.compressed = false;
			rblock.data = this.buffer;
			rblock.buffer = this.byteBuffer;
			rblock.offset = this.bufferPos;
			rblock.length = numWritten;
			this.bufferPos += rblock.length;
		} catch (DataFormatException e) {
			throw new FileLayerException(INFLATE_SEGMENT_FAILED, e);
		}
	}

	/**
	 * Decompresses through zStream.inflate with flush mode 4 into buffer at bufferPos. On result 1
	 * it points rblock at the output and sets up inflate again for the next block; any other
	 * result is logged and thrown.
	 */
	private void deflateBlock(Block block, Block rblock)
			throws FileLayerException {
		boolean fc = FlowGuard.enabled;
		block.copyTo(rblock);
		int zAvailable = this.buffer.length - this.bufferPos;
		this.zStream.next_in = block.data;
		this.zStream.next_in_index = block.offset;
		this.zStream.avail_in = block.length;
		this.zStream.next_out = this.buffer;
		this.zStream.next_out_index = this.bufferPos;
		this.zStream.avail_out = zAvailable;
		int rc = this.zStream.inflate(4);
		int written = zAvailable - this.zStream.avail_out;
		if (rc == 1) {
			rblock.compressed = false;
			rblock.data = this.buffer;
			rblock.buffer = this.byteBuffer;
			rblock.offset = this.bufferPos;
			rblock.length = written;
			this.bufferPos += rblock.length;
			checkZResult(this.zStream.inflateInit());
		} else {
			StringBuffer sb = new StringBuffer();
			// with the flow flag clear, a result code adds only its own message
			codes: {
				if (rc == -2) {
					sb.append(DEFLATE_BLOCK_STREAM_ERROR);
					if (!fc)
						break codes;
				}
				if (rc == -3) {
					sb.append(DEFLATE_BLOCK_DATA_ERROR);
					if (!fc)
						break codes;
				}
				if (rc == -4) {
					sb.append(DEFLATE_BLOCK_MEM_ERROR);
					if (!fc)
						break codes;
				}
				// Result -5 reports the buffer length, the position, the space offered and the
				// bytes written, which shows whether the output space ran out.
				if (rc == -5) {
					sb.append(BUFFER_LENGTH_LABEL + this.buffer.length
							+ BUFFER_POS_LABEL + this.bufferPos
							+ AVAILABLE_LABEL + zAvailable + WRITTEN_LABEL
							+ written + "");
					if (fc)
						sb.append(DEFLATE_BLOCK_FAILED);
				} else {
					sb.append(DEFLATE_BLOCK_FAILED);
				}
			}
			if (this.zStream.msg != null) {
				sb.append(ZLIB_MESSAGE_PREFIX).append(
						this.zStream.msg)
						.append(ZLIB_MESSAGE_SUFFIX);
				if (fc)
					sb.append("");
			} else {
				sb.append("");
			}
			log.error(DEFLATE_BLOCK_LOG_PREFIX + sb.toString());
			throw new FileLayerException(sb.toString());
		}
	}

	/**
	 * Allowed only when encoding is false, and needs mode 1 so that cipher is set. One doFinal
	 * call encrypts the whole block into cipherBuffer at cipherPos.
	 */
	protected void encryptBlock(Block block, Block rblock)
			throws FileLayerException {
		if (this.encoding) {
			throw new FileLayerException(ENCRYPT_WRONG_MODE);
		}
		block.copyTo(rblock);
		int numBytesWritten;
		try {
			numBytesWritten = this.cipher.doFinal(block.data, block.offset,
					block.length, this.cipherBuffer, this.cipherPos);
		} catch (GeneralSecurityException e) {
			log.error(ENCRYPT_FAILED, e);
			throw new FileLayerException(ENCRYPT_FAILED, e);
		}
		rblock.data = this.cipherBuffer;
		rblock.offset = this.cipherPos;
		rblock.buffer = this.cipherByteBuffer;
		rblock.length = numBytesWritten;
		// The compressed flag of the input is carried over so that a reader knows whether to
		// inflate after decrypting.
		rblock.compressed = block.compressed;
		this.cipherPos += rblock.length;
	}

	/**
	 * The same as encryptBlock but allowed only when encoding is true; the output length is
	 * whatever doFinal reports, so it can differ from the input length.
	 */
	protected void decryptBlock(Block block, Block rblock)
			throws FileLayerException {
		if (!this.encoding) {
			throw new FileLayerException(DECRYPT_WRONG_MODE);
		}
		block.copyTo(rblock);
		int numBytesWritten;
		try {
			numBytesWritten = this.cipher.doFinal(block.data, block.offset,
					block.length, this.cipherBuffer, this.cipherPos);
		} catch (GeneralSecurityException e) {
			log.error(DECRYPT_FAILED, e);
			throw new FileLayerException(DECRYPT_FAILED, e);
		}
		rblock.data = this.cipherBuffer;
		rblock.offset = this.cipherPos;
		rblock.buffer = this.cipherByteBuffer;
		rblock.length = numBytesWritten;
		rblock.compressed = block.compressed;
		this.cipherPos += rblock.length;
	}

	private static final String INFLATE_SEGMENT_FAILED = "".intern();

	private static final String DECRYPT_WRONG_MODE = "".intern();

	private static final String DECRYPT_FAILED = "".intern();

	private static final String ZLIB_MESSAGE_SUFFIX = "".intern();

	private static final String INFLATE_BLOCK_STREAM_ERROR = "".intern();

	private static final String INFLATE_BLOCK_BUF_ERROR = "".intern();

	private static final String INFLATE_BLOCK_LOG_PREFIX = "".intern();

	private static final String INFLATE_BLOCK_FAILED = "".intern();

	private static final String ZLIB_MESSAGE_PREFIX = "".intern();

	private static final String INFLATE_BLOCK_WRONG_MODE = "".intern();

	private static final String ZLIB_RESULT_PREFIX = "".intern();

	private static final String ZLIB_RESULT_FAILED = "".intern();

	private static final String ENCRYPT_FAILED = "".intern();

	private static final String ENCRYPT_WRONG_MODE = "".intern();

	private static final String DECOMPRESS_WRONG_MODE = "".intern();

	private static final String DEFLATE_BLOCK_LOG_PREFIX = "".intern();

	private static final String BUFFER_POS_LABEL = "".intern();

	private static final String DEFLATE_BLOCK_FAILED = "".intern();

	private static final String BUFFER_LENGTH_LABEL = "".intern();

	private static final String DEFLATE_BLOCK_DATA_ERROR = "".intern();

	private static final String AVAILABLE_LABEL = "".intern();

	private static final String WRITTEN_LABEL = "".intern();

	private static final String DEFLATE_BLOCK_MEM_ERROR = "".intern();

	private static final String DEFLATE_BLOCK_STREAM_ERROR = "".intern();
}
