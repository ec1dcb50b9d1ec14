/*
 * The one checked exception of the crypto helpers; the key and cipher code wraps platform security
 * errors in it and keeps each as the cause.
 */
package com.dalralin.util.crypto;

/**
 * Thrown when a key cannot be made, read, encrypted or decrypted.
 */
public class CryptoException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CryptoException(String message)
	{
		super(message);
	}

	public CryptoException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CryptoException(Throwable cause)
	{
		super(cause);
	}
}
