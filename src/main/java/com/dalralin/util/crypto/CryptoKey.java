/*
 * A KeyBlock built from given bytes and mode; only mode 1 yields a cipher.
 */
package com.dalralin.util.crypto;

/**
 * The key that the block layers encrypt and decrypt data with (see CryptoKeyUtil.createCipher).
 */
public class CryptoKey extends KeyBlock
{
	public CryptoKey(int mode, byte[] key)
	{
		super(mode, key);
	}
}
