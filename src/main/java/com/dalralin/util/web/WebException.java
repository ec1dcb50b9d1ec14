/*
 * The base of the web exceptions, itself a ServerException, with the four usual message and cause
 * constructors passed straight to the superclass.
 */
package com.dalralin.util.web;

import com.dalralin.util.ServerException;

/**
 * Thrown when a web page or request cannot be served.
 */
public class WebException extends ServerException
{
	private static final long serialVersionUID = 1L;

	public WebException()
	{
		super();
	}

	public WebException(String message)
	{
		super(message);
	}

	public WebException(Throwable cause)
	{
		super(cause);
	}

	public WebException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
