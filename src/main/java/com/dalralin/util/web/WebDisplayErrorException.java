/*
 * A WebException subtype; its no-argument form carries no message of its own.
 */
package com.dalralin.util.web;

/**
 * Thrown to show the page again with its error messages.
 */
public class WebDisplayErrorException extends WebException
{
	private static final long serialVersionUID = 1L;

	public WebDisplayErrorException()
	{
		super();
	}

	public WebDisplayErrorException(String message)
	{
		super(message);
	}
}
