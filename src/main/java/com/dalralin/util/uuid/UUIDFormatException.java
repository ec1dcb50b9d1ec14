/*
 * Unchecked, so callers of the UUID text constructor and fromString need not declare it.
 */
package com.dalralin.util.uuid;

/**
 * Thrown when a text is not a UUID of the form 8-4-4-4-12 hex digits.
 */
public class UUIDFormatException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public UUIDFormatException(String message)
	{
		super(message);
	}
}
