/*
 * A WebException subtype, so code that catches WebException also catches a missing user.
 */
package com.dalralin.util.web;

/**
 * Thrown when the request has no valid signed-in user.
 */
public class InvalidUserException extends WebException
{
	private static final long serialVersionUID = 1L;

	public InvalidUserException(String message)
	{
		super(message);
	}
}
