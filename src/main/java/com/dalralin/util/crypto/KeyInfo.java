/*
 * A KeyBlock whose mode number serves as the key version. A new one holds random bytes, while
 * encode and the reading constructor are the block's RSA sealing and opening, which loadKeyInfo
 * applies to a whole file.
 */
package com.dalralin.util.crypto;

import java.security.PrivateKey;

/**
 * A data key of a given version, kept in a file encrypted with a key pair's public key.
 */
public class KeyInfo extends KeyBlock
{
	/** A new random data key of maxSize bytes. */
	public KeyInfo(int version, int maxSize)
	{
		super(version, maxSize);
	}

	/** Reads a data key written by encode with the matching private key. */
	public KeyInfo(PrivateKey privateKey, byte[] data) throws CryptoException
	{
		super(privateKey, data, 0, data.length);
	}

	public byte[] encode(java.security.PublicKey publicKey) throws CryptoException
	{
		return encrypt(publicKey);
	}

	public String toString()
	{
		return "key version " + getMode() + ", " + getSize() + " bytes";
	}
}
