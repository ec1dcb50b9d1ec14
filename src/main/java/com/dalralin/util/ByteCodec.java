/*
 * Every fixed-width accessor, whatever its name, calls read or write with a width of 1, 2, 4 or 8
 * bytes. These two check the buffer bounds and then move bytes most significant first. Signed or
 * unsigned results come only from the accessor's final cast, not from read. The hex, close and
 * option helpers stand alone.
 */
package com.dalralin.util;

import java.io.Closeable;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Reads and writes numbers in byte arrays (big-endian), and a few small stream and command-line helpers.
 * Several members are two spellings of one operation (read/get/decode, write/put/encode).
 * Integers of 4 bytes are read unsigned into a long, except by readInt, which gives the signed int.
 */
public class ByteCodec
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private ByteCodec()
	{
	}

	private static void check(byte[] data, int offset, int size) throws UtilException
	{
		// A null buffer, or a range that runs past the end, is reported as UtilException before
		// any byte is touched; e.g. 4 bytes at offset 6 of an 8-byte buffer fail because 6 + 4 >
		// 8.
		if (data == null)
		{
			throw new UtilException("No buffer");
		}
		if (offset < 0 || offset + size > data.length)
		{
			throw new UtilException("Cannot access " + size + " bytes at offset " + offset + " of a buffer of " + data.length + " bytes");
		}
	}

	private static long read(byte[] data, int offset, int size) throws UtilException
	{
		check(data, offset, size);
		long value = 0L;
		for (int i = 0; i < size; i++)
		{
			// Masking with 0xFFL stops each byte from being sign-extended, so bytes 0x01 0x02 give
			// 258 and four 0xFF bytes give 4294967295 rather than -1.
			value = (value << 8) | (data[offset + i] & 0xFFL);
		}
		return value;
	}

	private static int write(byte[] data, int offset, int size, long value) throws UtilException
	{
		check(data, offset, size);
		// Fills from the last byte backwards, each time keeping the low 8 bits and then shifting
		// them away, so only the low size bytes of value are written; e.g. writeShort of 0x12345
		// stores 0x23 0x45. The returned size lets callers advance their offset.
		for (int i = size - 1; i >= 0; i--)
		{
			data[offset + i] = (byte) value;
			value >>>= 8;
		}
		return size;
	}

	// 8 bytes

	public static long readLong(byte[] data, int offset) throws UtilException
	{
		return read(data, offset, 8);
	}

	public static long getLong(byte[] data, int offset) throws UtilException
	{
		return read(data, offset, 8);
	}

	public static long decodeLong(byte[] data, int offset) throws UtilException
	{
		return read(data, offset, 8);
	}

	public static int writeLong(byte[] data, int offset, long value) throws UtilException
	{
		return write(data, offset, 8, value);
	}

	public static int putLong(byte[] data, int offset, long value) throws UtilException
	{
		return write(data, offset, 8, value);
	}

	public static int encodeLong(byte[] data, int offset, long value) throws UtilException
	{
		return write(data, offset, 8, value);
	}

	// 4 bytes

	public static int readInt(byte[] data, int offset) throws UtilException
	{
		// The cast keeps the low 32 bits, so four 0xFF bytes read as -1 here but as 4294967295
		// through readUInt.
		return (int) read(data, offset, 4);
	}

	public static long readUInt(byte[] data, int offset) throws UtilException
	{
		return read(data, offset, 4);
	}

	public static long getInt(byte[] data, int offset) throws UtilException
	{
		return read(data, offset, 4);
	}

	public static long getUnsignedInt(byte[] data, int offset) throws UtilException
	{
		return read(data, offset, 4);
	}

	public static long decodeInt(byte[] data, int offset) throws UtilException
	{
		return read(data, offset, 4);
	}

	public static int readCount(byte[] data, int offset) throws UtilException
	{
		// Counts of 2^31 or more come out negative after the cast.
		return (int) read(data, offset, 4);
	}

	public static int writeInt(byte[] data, int offset, long value) throws UtilException
	{
		return write(data, offset, 4, value);
	}

	public static int putInt(byte[] data, int offset, long value) throws UtilException
	{
		return write(data, offset, 4, value);
	}

	public static int putUnsignedInt(byte[] data, int offset, long value) throws UtilException
	{
		return write(data, offset, 4, value);
	}

	public static int encodeInt(byte[] data, int offset, long value) throws UtilException
	{
		return write(data, offset, 4, value);
	}

	public static int writeCount(byte[] data, int offset, int value) throws UtilException
	{
		return write(data, offset, 4, value);
	}

	// 2 bytes (read unsigned)

	public static int readShort(byte[] data, int offset) throws UtilException
	{
		// Two bytes always fit in an int, so the value is 0 to 65535 with no sign.
		return (int) read(data, offset, 2);
	}

	public static int getShort(byte[] data, int offset) throws UtilException
	{
		return (int) read(data, offset, 2);
	}

	public static int getUnsignedShort(byte[] data, int offset) throws UtilException
	{
		return (int) read(data, offset, 2);
	}

	public static int decodeShort(byte[] data, int offset) throws UtilException
	{
		return (int) read(data, offset, 2);
	}

	public static int writeShort(byte[] data, int offset, int value) throws UtilException
	{
		return write(data, offset, 2, value);
	}

	public static int putShort(byte[] data, int offset, int value) throws UtilException
	{
		return write(data, offset, 2, value);
	}

	public static int putUnsignedShort(byte[] data, int offset, int value) throws UtilException
	{
		return write(data, offset, 2, value);
	}

	public static int encodeShort(byte[] data, int offset, int value) throws UtilException
	{
		return write(data, offset, 2, value);
	}

	// 1 byte

	public static byte readByte(byte[] data, int offset) throws UtilException
	{
		// The cast back to byte makes this signed; e.g. 0xFF reads as -1, whereas getByte gives
		// 255.
		return (byte) read(data, offset, 1);
	}

	public static int getByte(byte[] data, int offset) throws UtilException
	{
		return (int) read(data, offset, 1);
	}

	public static int encodeByte(byte[] data, int offset, int value) throws UtilException
	{
		return write(data, offset, 1, value);
	}

	public static boolean decodeBoolean(byte[] data, int offset) throws UtilException
	{
		// Any non-zero byte reads as true; encodeBoolean writes only 0 or 1.
		return read(data, offset, 1) != 0;
	}

	public static int encodeBoolean(byte[] data, int offset, boolean value) throws UtilException
	{
		return write(data, offset, 1, value ? 1 : 0);
	}

	public static String toHex(byte[] data)
	{
		if (data == null)
		{
			return "null";
		}
		StringBuilder buffer = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++)
		{
			// The mask after the shift drops the sign bits of negative bytes, so 0xAB gives "ab".
			buffer.append(HEX[(data[i] >> 4) & 0xF]).append(HEX[data[i] & 0xF]);
		}
		return buffer.toString();
	}

	public static String encode(byte[] data)
	{
		return toHex(data);
	}

	public static void closeQuietly(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				// An IOException from close is swallowed, so this never throws and cannot replace
				// an exception already under way in a finally block.
				closeable.close();
			}
			catch (IOException e)
			{
				// nothing to do: the stream is given up
			}
		}
	}

	public static void closeStream(Closeable closeable)
	{
		closeQuietly(closeable);
	}

	/**
	 * Checks a parsed command line: one of the task options must be given, and each option that takes
	 * a value must have one. Prints the usage and throws otherwise.
	 */
	public static void validateOptions(CommandLine line, Options options, String[] taskOptions, String[] argOptions, String programName)
		throws ParseException
	{
		boolean found = false;
		for (int i = 0; i < taskOptions.length; i++)
		{
			if (line.hasOption(taskOptions[i]))
			{
				found = true;
			}
		}
		ParseException error = null;
		if (!found)
		{
			error = new MissingOptionException("One of the task options is required");
		}
		// Values are checked only when a task option was found, and the loop stops at the first
		// option given without a value, so only one error is reported.
		for (int i = 0; error == null && i < argOptions.length; i++)
		{
			String value = line.getOptionValue(argOptions[i]);
			if (line.hasOption(argOptions[i]) && (value == null || value.length() == 0))
			{
				error = new MissingArgumentException("Option " + argOptions[i] + " needs a value");
			}
		}
		if (error != null)
		{
			// The message goes to standard error and the usage to standard output, then the same
			// exception is thrown to the caller.
			System.err.println(error.getMessage());
			new HelpFormatter().printHelp(programName, options);
			throw error;
		}
	}
}
