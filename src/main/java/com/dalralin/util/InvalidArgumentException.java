/*
 * A checked exception whose four constructors pass message and cause straight to Exception, so
 * callers must declare or catch it when a supplied value is out of range.
 */
package com.dalralin.util;

/**
 * Thrown when a value handed in is outside what is allowed.
 */
public class InvalidArgumentException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidArgumentException()
	{
		super();
	}

	public InvalidArgumentException(String message)
	{
		super(message);
	}

	public InvalidArgumentException(Throwable cause)
	{
		super(cause);
	}

	public InvalidArgumentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
