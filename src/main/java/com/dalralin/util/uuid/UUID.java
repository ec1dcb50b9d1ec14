/*
 * Holds a 128-bit id as two longs and converts it to and from 36-character 8-4-4-4-12 hex text.
 * The no-argument constructor copies the bits of an id made by one shared random generator. The
 * text constructor checks the dash positions, joins the 32 digits and parses them as two 16-digit
 * halves. toString pads each half back to 16 digits before putting the dashes in, so text and bits
 * round-trip for any value.
 */
package com.dalralin.util.uuid;

import java.io.Serializable;

/**
 * A 128-bit id held as two longs, written as 8-4-4-4-12 hex digits.
 */
public class UUID implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final UUIDGenerator GENERATOR = new UUIDGenerator();

	private final long mostSignificantBits;

	private final long leastSignificantBits;

	/** A new random id. */
	public UUID()
	{
		UUID id = GENERATOR.generateUUID();
		this.mostSignificantBits = id.mostSignificantBits;
		this.leastSignificantBits = id.leastSignificantBits;
	}

	public UUID(long mostSignificantBits, long leastSignificantBits)
	{
		this.mostSignificantBits = mostSignificantBits;
		this.leastSignificantBits = leastSignificantBits;
	}

	public UUID(String text) throws UUIDFormatException
	{
		// Length 36 with dashes at 8, 13, 18 and 23 leaves 32 other characters; any of them that
		// is not a hex digit, such as a sign or an extra dash, fails later in parseHex.
		if (text == null || text.length() != 36 || text.charAt(8) != '-' || text.charAt(13) != '-' || text.charAt(18) != '-'
			|| text.charAt(23) != '-')
		{
			throw new UUIDFormatException("Not a UUID: " + text);
		}
		String hex = text.substring(0, 8) + text.substring(9, 13) + text.substring(14, 18) + text.substring(19, 23) + text.substring(24);
		// Joined digits 0 to 15 form the high long and 16 to 31 the low one, so the fourth group
		// of the text starts the low half.
		this.mostSignificantBits = parseHex(hex.substring(0, 16), text);
		this.leastSignificantBits = parseHex(hex.substring(16), text);
	}

	private static long parseHex(String hex, String text)
	{
		long value = 0L;
		for (int i = 0; i < hex.length(); i++)
		{
			int digit = Character.digit(hex.charAt(i), 16);
			if (digit < 0)
			{
				throw new UUIDFormatException("Not a UUID: " + text);
			}
			// Sixteen digits fill exactly 64 bits, so nothing overflows; a first digit of 8 to f
			// yields a negative long.
			value = (value << 4) | digit;
		}
		return value;
	}

	public static UUID fromString(String text) throws UUIDFormatException
	{
		return new UUID(text);
	}

	public long getMostSignificantBits()
	{
		return mostSignificantBits;
	}

	public long getLeastSignificantBits()
	{
		return leastSignificantBits;
	}

	/** The 16 bytes of the id, most significant first. */
	public byte[] getRawBytes()
	{
		byte[] bytes = new byte[16];
		for (int i = 0; i < 8; i++)
		{
			bytes[i] = (byte) (mostSignificantBits >>> (56 - 8 * i));
			bytes[8 + i] = (byte) (leastSignificantBits >>> (56 - 8 * i));
		}
		return bytes;
	}

	private static String pad(String text, int length)
	{
		StringBuilder buffer = new StringBuilder();
		for (int i = text.length(); i < length; i++)
		{
			buffer.append('0');
		}
		return buffer.append(text).toString();
	}

	public String toString()
	{
		// toHexString drops leading zeros, e.g. 0x1f gives "1f", so padding to 16 keeps the fixed
		// substring positions below correct.
		String most = pad(Long.toHexString(mostSignificantBits), 16);
		String least = pad(Long.toHexString(leastSignificantBits), 16);
		return most.substring(0, 8) + "-" + most.substring(8, 12) + "-" + most.substring(12) + "-" + least.substring(0, 4) + "-"
			+ least.substring(4);
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof UUID))
		{
			return false;
		}
		UUID id = (UUID) other;
		return id.mostSignificantBits == mostSignificantBits && id.leastSignificantBits == leastSignificantBits;
	}

	public int hashCode()
	{
		long bits = mostSignificantBits ^ leastSignificantBits;
		return (int) (bits >> 32) ^ (int) bits;
	}
}
