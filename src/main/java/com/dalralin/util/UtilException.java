/*
 * A checked exception whose four constructors pass message and cause unchanged to Exception, for
 * callers to declare or catch.
 */
package com.dalralin.util;

/**
 * Thrown by the byte and bit helpers of this package on a bad offset or size.
 */
public class UtilException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UtilException()
	{
		super();
	}

	public UtilException(String message)
	{
		super(message);
	}

	public UtilException(Throwable cause)
	{
		super(cause);
	}

	public UtilException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
