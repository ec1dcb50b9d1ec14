/*
 * A WebException subtype, so handlers that catch WebException also catch a refused permission.
 */
package com.dalralin.util.web;

/**
 * Thrown when the user lacks the permission a request needs.
 */
public class ACLException extends WebException
{
	private static final long serialVersionUID = 1L;

	public ACLException(String message)
	{
		super(message);
	}
}
