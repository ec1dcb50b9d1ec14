/*
 * Holds a mode number and key bytes and moves them between two sides. encrypt writes the mode as a
 * 4-byte big-endian int followed by the key, then seals the result with the other side's RSA
 * public key through CryptoKeyUtil.rsa. The private-key constructor opens such a block and splits
 * it the same way. The key array is copied on the way in and on the way out, so callers cannot
 * change a block's bytes afterwards.
 */
package com.dalralin.util.crypto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Key material with the cipher mode it serves. A block is sent to the other side encrypted with its
 * RSA public key (mode and key bytes), and read back with the matching private key.
 * A block derived from a password also carries the salt, iteration count, verifier and format.
 */
public class KeyBlock
{
	private static final SecureRandom RANDOM = new SecureRandom();

	private int mode;

	private byte[] key;

	private long salt;

	private long iterationCount;

	private long verifier;

	private int format;

	/** A block of sizeBytes random bytes for the given mode. */
	public KeyBlock(int mode, int sizeBytes)
	{
		this.mode = mode;
		this.key = new byte[sizeBytes];
		RANDOM.nextBytes(this.key);
	}

	public KeyBlock(int mode, byte[] key)
	{
		this.mode = mode;
		this.key = (byte[]) key.clone();
	}

	/** Reads a block that the other side encrypted with our public key. */
	public KeyBlock(PrivateKey privateKey, byte[] data, int offset, int length) throws CryptoException
	{
		byte[] plain = CryptoKeyUtil.rsa(privateKey, false, data, offset, length);
		// Fewer than 4 bytes leave no room for the mode; exactly 4 bytes give a block with an
		// empty key.
		if (plain.length < 4)
		{
			throw new CryptoException("Key block too short: " + plain.length + " bytes");
		}
		ByteBuffer buffer = ByteBuffer.wrap(plain);
		this.mode = buffer.getInt();
		this.key = new byte[buffer.remaining()];
		buffer.get(this.key);
	}

	/** The mode and key bytes, encrypted with the other side's public key. */
	public byte[] encrypt(PublicKey publicKey) throws CryptoException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(mode);
			// With RSA/PKCS#1, the 4 mode bytes plus the key must fit in the modulus less 11
			// bytes, so a 2048-bit key pair carries at most 241 key bytes.
			out.write(key);
			out.flush();
		}
		catch (IOException e)
		{
			throw new CryptoException(e);
		}
		byte[] plain = bytes.toByteArray();
		return CryptoKeyUtil.rsa(publicKey, true, plain, 0, plain.length);
	}

	public boolean matches(KeyBlock other)
	{
		return other != null && other.mode == mode && Arrays.equals(other.key, key);
	}

	public int getMode()
	{
		return mode;
	}

	/** Size of the key in bytes. */
	public int getSize()
	{
		return key.length;
	}

	/** Size of the key in bits. */
	public int getKeySize()
	{
		// For example, a 32-byte key gives 256.
		return key.length * 8;
	}

	public byte[] getKey()
	{
		return (byte[]) key.clone();
	}

	public long getSalt()
	{
		return salt;
	}

	public long getIterationCount()
	{
		return iterationCount;
	}

	public long getVerifier()
	{
		return verifier;
	}

	public int getFormat()
	{
		return format;
	}

	public String toString()
	{
		return "mode " + mode + ", " + key.length + " bytes";
	}
}
