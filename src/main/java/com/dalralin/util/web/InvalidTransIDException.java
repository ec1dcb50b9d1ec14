/*
 * A WebException subtype, so code that catches WebException also catches a refused transaction id.
 */
package com.dalralin.util.web;

/**
 * Thrown when a form is sent with a transaction id that is not valid.
 */
public class InvalidTransIDException extends WebException
{
	private static final long serialVersionUID = 1L;

	public InvalidTransIDException(String message)
	{
		super(message);
	}
}
