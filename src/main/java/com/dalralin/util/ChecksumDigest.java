/*
 * Wraps one MD5 MessageDigest per instance: update feeds bytes in, and either digest method yields
 * the 16-byte result and resets the state for the next block. The wrapped digest keeps state
 * between calls, so an instance must not be used by two threads at once.
 */
package com.dalralin.util;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The 16-byte block checksum (MD5) that the block and network layers compute over their data.
 */
public class ChecksumDigest
{
	private final MessageDigest digest;

	public ChecksumDigest()
	{
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void reset()
	{
		digest.reset();
	}

	public void update(byte[] data)
	{
		digest.update(data);
	}

	public void update(byte[] data, int offset, int length)
	{
		digest.update(data, offset, length);
	}

	public byte[] digest()
	{
		return digest.digest();
	}

	public int digest(byte[] into, int offset, int length) throws DigestException
	{
		return digest.digest(into, offset, length);
	}
}
