/*
 * Stores a fixed or growing number of bits in a long array and keeps every bit at or above size()
 * at zero, which resize, clear and growth through set all rely on. get, set and clearBit check the
 * index against the size. A vector made with the no-argument constructor grows on set instead, and
 * ignores clears past its end. writeTo dumps the raw words only, so a reader must know the bit
 * count separately.
 */
package com.dalralin.util;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;

/**
 * A vector of bits kept in 64-bit words; bit i is bit (i % 64) of word (i / 64).
 */
public class BitVector implements Cloneable
{
	protected long[] words;

	private int bits;

	/** A vector made without a size grows to take the bits that are set in it. */
	private boolean growable;

	public BitVector()
	{
		this(0);
		growable = true;
	}

	public BitVector(int bits)
	{
		if (bits < 0)
		{
			throw new IllegalArgumentException("Negative bit count " + bits);
		}
		this.bits = bits;
		this.words = new long[wordCount(bits)];
	}

	public static int wordCount(int bits)
	{
		// Rounds up to whole words: 0 gives 0, 64 gives 1 and 65 gives 2. The unsigned shift keeps
		// the result right even when bits + 63 overflows int.
		return (bits + 63) >>> 6;
	}

	protected int wordIndex(long position)
	{
		return (int) (position >>> 6);
	}

	public int size()
	{
		return bits;
	}

	public void resize(int newBits)
	{
		long[] newWords = new long[wordCount(newBits)];
		System.arraycopy(words, 0, newWords, 0, Math.min(words.length, newWords.length));
		// When shrinking to a size that is not a multiple of 64, the bits above the new size in
		// the last kept word are cleared, which keeps the zero rule; e.g. shrinking to 70 bits
		// keeps bits 0 to 5 of word 1 under the mask 0x3F.
		if (newBits < bits && (newBits & 63) != 0)
		{
			newWords[newWords.length - 1] &= ~(-1L << (newBits & 63));
		}
		words = newWords;
		bits = newBits;
	}

	private void checkIndex(long position)
	{
		if (position < 0 || position >= bits)
		{
			throw new IndexOutOfBoundsException("Bit " + position + " outside 0.." + (bits - 1));
		}
	}

	public boolean get(long position)
	{
		checkIndex(position);
		return (words[wordIndex(position)] & (1L << (position & 63))) != 0;
	}

	public boolean get(int position)
	{
		return get((long) position);
	}

	public boolean test(int position)
	{
		return get((long) position);
	}

	public void set(int position)
	{
		// Grows to exactly position + 1 bits; a negative position is left for checkIndex to
		// reject.
		if (growable && position >= bits)
		{
			resize(position + 1);
		}
		checkIndex(position);
		words[wordIndex(position)] |= 1L << (position & 63);
	}

	public void setBit(int position)
	{
		set(position);
	}

	/** Sets the bits from first to last, both included. */
	public void set(int first, int last)
	{
		for (int i = first; i <= last; i++)
		{
			set(i);
		}
	}

	public void setRange(int first, int last)
	{
		set(first, last);
	}

	public void setWord(int first, int last)
	{
		set(first, last);
	}

	public void clear(int position)
	{
		clearBit((long) position);
	}

	public void clearBit(long position)
	{
		// A bit past the end of a growable vector is already clear, so nothing is done and the
		// size stays.
		if (growable && position >= bits)
		{
			return;
		}
		checkIndex(position);
		words[wordIndex(position)] &= ~(1L << (position & 63));
	}

	public void clearBit(int position)
	{
		clearBit((long) position);
	}

	public void unset(int position)
	{
		clearBit((long) position);
	}

	/** Clears every bit; the size stays. */
	public void clear()
	{
		java.util.Arrays.fill(words, 0L);
	}

	public void clearAll()
	{
		clear();
	}

	public void reset()
	{
		clear();
	}

	public Object clone()
	{
		try
		{
			BitVector copy = (BitVector) super.clone();
			// The word array is copied so that the clone and the original do not share bits.
			copy.words = (long[]) words.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}

	/** The bits as 0 and 1, one line of up to 64 bits a word, each line ended by the separator. */
	public String toString(String separator)
	{
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < bits; i++)
		{
			// Within a line, lower bit indices come first; e.g. 70 bits give a line of 64
			// characters and a line of 6, each followed by the separator.
			buffer.append(get(i) ? '1' : '0');
			if ((i & 63) == 63 || i == bits - 1)
			{
				buffer.append(separator);
			}
		}
		return buffer.toString();
	}

	public String format(String separator)
	{
		return toString(separator);
	}

	public String toString()
	{
		return toString("\n");
	}

	/** Number of bytes that writeTo stores. */
	public int getStoredSize()
	{
		// Counts whole words, so a 70-bit vector stores 16 bytes.
		return 8 * words.length;
	}

	public void writeTo(BackingFile file, long offset) throws FileLayerException
	{
		BufferedFileWriter writer = new BufferedFileWriter(file, 4096, null);
		try
		{
			writer.seek(offset);
			for (int i = 0; i < words.length; i++)
			{
				writer.writeLong(words[i]);
			}
			writer.close();
		}
		catch (UtilException e)
		{
			throw new FileLayerException("Cannot write the bit vector", e);
		}
	}
}
