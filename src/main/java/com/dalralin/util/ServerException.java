/*
 * A checked exception with the usual four constructors, each passing message and cause unchanged
 * to Exception.
 */
package com.dalralin.util;

/**
 * Base checked exception of the server.
 */
public class ServerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServerException()
	{
		super();
	}

	public ServerException(String message)
	{
		super(message);
	}

	public ServerException(Throwable cause)
	{
		super(cause);
	}

	public ServerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
