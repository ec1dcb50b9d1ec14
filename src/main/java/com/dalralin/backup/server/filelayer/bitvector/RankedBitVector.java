package com.dalralin.backup.server.filelayer.bitvector;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.io.InodeReader;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.util.BitVector;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class RankedBitVector extends BitVector {
	private static Logger LOG;

	private static final int BUFFER_SIZE = 4096;
	private static final int CHUNK_SIZE = 4096;
	private static final long MAGIC_HEADER = 0xf3edf3edL;
	private static final long MAGIC_COUNTS = 0xf3ede2f3L;
	private static final long MAGIC_INDEX = 0xf3ede2e3L;

	private static final int LONG_BYTES = Long.SIZE / 8;
	private static final int INT_BYTES = Integer.SIZE / 8;
	private static final int COUNT_BYTES = Integer.SIZE / 8;
	private static final int CHECK_BYTES = Integer.SIZE / 8;
	private static final int STATE_BYTES = Long.SIZE / 8;

	private static final int HEADER_BYTES = (INT_BYTES * 3);
	private static final int PREFIX_BYTES = HEADER_BYTES + CHECK_BYTES;

	public static final int MAX_SIZE = Integer.MAX_VALUE;

	// Number of distinct 16-bit values
	private static final int TABLE_SIZE = 0x1 << Short.SIZE;

	// Lookup table for popcount on 16-bits
	private static int[] POP_COUNT_TABLE;

	private int[] rankCounts;

	private int pendingIndex;
	
	// Index of the last word written
	private int lastIndex;
	
	private int storedSize;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] wordTemp = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			wordTemp[i] = decode(encoded[i]);
		}
 
		strings = wordTemp;
		LOG = Logger.getLogger(RankedBitVector.class.getName());
		POP_COUNT_TABLE = new int[TABLE_SIZE];
		initPopCountTable();
	}

	/**
	 * Decodes an obfuscated message string
	 * 
	 * @param word
	 *            encoded text
	 * @return decoded, interned text
	 */
	private static String decode(String word) {
		char[] chars = word.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 46;
					break;
				case 1:
					key = 46;
					break;
				case 2:
					key = 117;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 39;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Read a ranked bit-vector from an array of bytes
	 * 
	 * @param data
	 *            input serialized data
	 * @param offset
	 *            offset to read declaration
	 * @throws FileLayerException
	 */
	public RankedBitVector(byte[] data, int offset) throws FileLayerException {
		long[] newWords;
		try {
			// Verify header magic
			FileLayer.checkMagic(MAGIC_HEADER,
					ByteCodec.readUInt(data, offset));
			offset += INT_BYTES;

			// Read the lengths
			int wordSize = (int) ByteCodec.readUInt(data, offset);
			offset += INT_BYTES;
			int countSize = (int) ByteCodec
					.readUInt(data, offset);
			offset += INT_BYTES;

			// Verify counts magic
			FileLayer.checkMagic(MAGIC_COUNTS,
					ByteCodec.readUInt(data, offset));
			offset += INT_BYTES;

			storedSize = computeSize(wordSize);

			// Allocate the words
			newWords = new long[wordSize];
			this.rankCounts = new int[countSize];

			// Read in the words
			for (int i = 0; i < newWords.length; i++) {
				newWords[i] = ByteCodec.readLong(data, offset);
				offset += LONG_BYTES;
			}

			// Verify index magic number
			FileLayer.checkMagic(MAGIC_INDEX,
					ByteCodec.readUInt(data, offset));
			offset += INT_BYTES;

			// Read index
			for (int i = 0; i < rankCounts.length; i++) {
				rankCounts[i] = (int) ByteCodec.readUInt(data,
						offset);
				offset += COUNT_BYTES;
			}

		} catch (UtilException e) {
			throw new FileLayerException(strings[2], e);
		}

		words = newWords;
	}

	/**
	 * Read a ranked bit vector from a file
	 * 
	 * @param file
	 *            input file
	 * @param offset
	 *            input offset
	 * @throws FileLayerException
	 */
	public RankedBitVector(BackingFile file, long offset)
			throws FileLayerException {
		readSequential(file, offset);
	}

	private void readBuffered(BackingFile file, long offset)
			throws FileLayerException {
		long[] newWords;

		// Loads data from file
		byte[] readInt = new byte[INT_BYTES];
		Arrays.fill(readInt, (byte) 0);
		ByteBuffer bbufInt = ByteBuffer.wrap(readInt);

		byte[] readLong = new byte[LONG_BYTES];
		Arrays.fill(readLong, (byte) 0);
		ByteBuffer bbufLong = ByteBuffer.wrap(readLong);

		byte[] readByte = new byte[CHUNK_SIZE];
		Arrays.fill(readByte, (byte) 0);
		ByteBuffer bbufByte = ByteBuffer.wrap(readByte);

		int readPos = 0;

		try {
			// Verify header magic
			file.read(bbufInt, offset);
			FileLayer.checkMagic(MAGIC_HEADER,
					ByteCodec.readUInt(readInt, 0));

			// Read the lengths
			file.read(bbufInt, offset + INT_BYTES);
			int wordSize = (int) ByteCodec.readUInt(readInt, 0);

			file.read(bbufInt, offset + (INT_BYTES * 2));
			int countSize = (int) ByteCodec
					.readUInt(readInt, 0);

			// Verify counts magic
			file.read(bbufInt, offset + (INT_BYTES * 3));
			FileLayer.checkMagic(MAGIC_COUNTS,
					ByteCodec.readUInt(readInt, 0));

			// Offset after words
			offset += PREFIX_BYTES;

			storedSize = computeSize(wordSize);

			// Allocate the words
			newWords = new long[wordSize];
			this.rankCounts = new int[countSize];

			// Read in the words
			int bufferedRemaining = readByte.length;
			for (int i = 0; i < newWords.length; i++) {
				if ((bufferedRemaining + LONG_BYTES) > readByte.length) {
					file.read(bbufByte, offset);
					bufferedRemaining = 0;
				}
				newWords[i] = ByteCodec.readLong(readByte,
						bufferedRemaining);
				bufferedRemaining += LONG_BYTES;
				offset += LONG_BYTES;
			}

			// Verify index magic
			file.read(bbufInt, offset);

			FileLayer.checkMagic(MAGIC_INDEX,
					ByteCodec.readUInt(readInt, readPos));
			readPos += INT_BYTES;

			offset += INT_BYTES;
			long countOffset = offset;

			// Read index
			Arrays.fill(readByte, (byte) 0);
			bufferedRemaining = readByte.length;
			for (int i = 0; i < rankCounts.length; i++) {
				if ((bufferedRemaining + COUNT_BYTES) > readByte.length) {
					if (file.read(bbufByte, countOffset) == -1) {
						throw new FileLayerException(strings[3]);
					}
					bufferedRemaining = 0;
				}
				rankCounts[i] = (int) ByteCodec.readUInt(readByte,
						bufferedRemaining);
				bufferedRemaining += COUNT_BYTES;
				countOffset += COUNT_BYTES;
			}

		} catch (UtilException e) {
			throw new FileLayerException(strings[2], e);
		} catch (IOException e) {
			throw new FileLayerException(strings[2], e);
		}

		words = newWords;
	}

	private void readSequential(BackingFile file, long offset)
			throws FileLayerException {
		long[] newWords;
		InodeReader reader = new InodeReader(file, BUFFER_SIZE);
		try {
			reader.seek(offset);

			FileLayer.checkMagic(MAGIC_HEADER,
					reader.readInt());

			// Read the lengths
			long wordSize = reader.readInt();
			long countSize = reader.readInt();

			// Verify counts magic
			FileLayer.checkMagic(MAGIC_COUNTS,
					reader.readInt());

			storedSize = computeSize((int) wordSize);

			// Allocate the words
			newWords = new long[(int) wordSize];

			// Read in the words
			for (int i = 0; i < newWords.length; i++) {
				newWords[i] = (long) reader.readLong();
			}

			// Verify index magic
			FileLayer.checkMagic(MAGIC_INDEX,
					reader.readInt());

			// Read index
			rankCounts = new int[(int) countSize];
			for (int i = 0; i < rankCounts.length; i++) {
				rankCounts[i] = (int) reader.readInt();
			}

		} catch (UtilException e) {
			throw new FileLayerException(strings[2], e);
		}

		words = newWords;
	}

	/**
	 * Construct a ranked bit vector
	 * 
	 * @param bitCount
	 *            size in bits of the vector
	 * @throws UtilException
	 */
	public RankedBitVector(int bitCount)
			throws UtilException {
		super(bitCount);

		if ((bitCount > MAX_SIZE) || (bitCount < 0)) {
			throw new UtilException(strings[1]
					+ bitCount + strings[0]);
		}

		pendingIndex = -1;
		lastIndex = 0;
		rankCounts = new int[words.length];
		Arrays.fill(rankCounts, 0);

		storedSize = computeSize(words.length);
	}

	/**
	 * Loads bytes into the bit vector and returns the number of set bits.
	 * Will throw an error if words are set backwards.
	 * 
	 * @param data
	 *            input byte array to load into bit vector
	 * @param size
	 *            number of bytes to load
	 * @return number of bits set in the loaded words
	 * @throws FileLayerException
	 */
	public int setBytes(byte[] data, int size)
			throws FileLayerException {

		int count = 0;
		long mask = 0;
		int wordSize = (size + (Long.SIZE / 8 - 1)) / (Long.SIZE / 8);

		// Read in the bytes
		for (int i = 0; i < wordSize; i++) {
			mask = 0;

			// Read part of bit vector
			for (int j = 0; ((j < Long.SIZE / 8) && ((i * (Long.SIZE / 8))
					+ j < size)); j++) {
				mask |= (data[(i * (Long.SIZE / 8))
						+ j] & 0xFFL) << (Byte.SIZE * j);
			}

			count += setWord(i, mask);
		}

		// Words past the loaded bytes carry the total count
		for (int i = wordSize; i < rankCounts.length; i++) {
			rankCounts[i] = rankCounts[lastIndex];
		}

		return count;
	}

	/**
	 * Return the rank of a bit from the bit vector
	 * 
	 * @param position
	 *            bit to find rank of
	 * @return the rank of a bit
	 * @throws FileLayerException
	 */
	public int rank(long position) throws FileLayerException {
		int blockIndex;

		// Bit offset within block
		long bitOffset = position & (Long.SIZE - 1);

		// Compute the index entry

		blockIndex = wordIndex(position);

		if (blockIndex >= words.length) {
			throw new FileLayerException(strings[11]);
		}

		// Shift off the remaining bits
		long lowBlock = words[blockIndex] & ~(-1L << bitOffset);

		// Read count
		if (blockIndex > 0) {
			return countBits(lowBlock) + rankCounts[blockIndex - 1];
		} else {
			return countBits(lowBlock);
		}
	}

	/**
	 * Set a word in the bit vector
	 * 
	 * @param pos
	 *            index of the word to set
	 * @param newWord
	 *            word to set in that position
	 * @return number of bits set
	 * @throws FileLayerException
	 */
	private int setWord(int pos, long newWord)
			throws FileLayerException {
		int bitCount = 0;

		// Check if new entry
		if (pos >= words.length) {
			throw new FileLayerException(strings[8] + pos
					+ strings[4] + words.length + strings[5]);
		}
		if (lastIndex != pos) {
			if (pos < lastIndex) {
				throw new FileLayerException(strings[6] + pos
						+ strings[7] + lastIndex + strings[0]);
			}
			rankCounts[pos] = rankCounts[lastIndex];
			if ((lastIndex + 1 != pos)) {
				rankCounts[pos - 1] = rankCounts[lastIndex];
			}
			lastIndex = pos;
		}

		// Bit count of entry
		bitCount = countBits(newWord);

		// Update bit count
		rankCounts[pos] += bitCount;

		words[pos] = newWord;

		return bitCount;
	}

	@Override
	public void writeTo(BackingFile file, long offset)
			throws FileLayerException {
		BufferedFileWriter writer = new BufferedFileWriter(file, BUFFER_SIZE,
				null);

		// Write header
		try {
			writer.seek(offset);
			writer.writeInt(MAGIC_HEADER);
			writer.writeInt(words.length);
			writer.writeInt(words.length);
			writer.writeInt(MAGIC_COUNTS);

			// Write out words
			for (long word : words) {
				writer.writeLong(word);
				if (LOG.isTraceEnabled()) {
					LOG.trace(strings[10] + word
							+ strings[0]);
				}
			}

			writer.writeInt(MAGIC_INDEX);
			for (int idx : rankCounts) {
				writer.writeInt(idx);
			}
			writer.close();
		} catch (UtilException e) {
			throw new FileLayerException(strings[9], e);
		} catch (FileLayerException e) {
			throw new FileLayerException(strings[9], e);
		}
	}

	@Override
	public int getStoredSize() {
		return this.storedSize;
	}

	/**
	 * Helper function to compute serialized object size
	 * 
	 * @param bitSize
	 *            number of 64-bit words in the bit-vector
	 * @return computed serialized object size
	 */
	private static int computeSize(int bitSize) {
		int size = 0;
		size += (2 * INT_BYTES); // Fields
		size += (2 * CHECK_BYTES); // Header and counts magic
		size += (bitSize) * LONG_BYTES; // Words
		size += CHECK_BYTES;
		size += (bitSize) * COUNT_BYTES; // Counts

		return size;
	}

	/**
	 * Helper function to compute serialized object size
	 * 
	 * @param size
	 *            size in bits of bit-vector
	 * @return serialized size of object
	 */
	public static int sizeForBits(int size) {
		return computeSize(((size - 1) >> 6) + 1);
	}

	/**
	 * Count bits in 32-bit int
	 * 
	 * @param in
	 *            integer to count bits in
	 * @return number of bits
	 */
	private static int bitCount(int in) {
		int count;
		for (count = 0; in != 0; in >>= 1) {
			count += in & 0x1;
		}
		return count;
	}

	/**
	 * Initializting the population count table
	 */
	private static void initPopCountTable() {
		for (int i = 0; i < POP_COUNT_TABLE.length; i++) {
			POP_COUNT_TABLE[i] = bitCount(i);
		}
	}

	/**
	 * Performs population count
	 * 
	 * @param block
	 *            input block
	 * @return population count result
	 */
	private int countBits(long block) {
		return POP_COUNT_TABLE[(int) (block & 0xFFFF)]
				+ POP_COUNT_TABLE[(int) (block >> 16 & 0xFFFF)]
				+ POP_COUNT_TABLE[(int) (block >> 32 & 0xFFFF)]
				+ POP_COUNT_TABLE[(int) (block >> 48 & 0xFFFF)];
	}
	private static final String strings[];
}
