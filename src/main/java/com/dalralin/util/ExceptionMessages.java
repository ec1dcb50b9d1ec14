/*
 * Builds log texts from a Throwable. getMessage handles a single link and is reused by the chain,
 * useful-message and describe methods; a null Throwable gives an empty string.
 */
package com.dalralin.util;

/**
 * Texts of exceptions for logs and task messages.
 */
public class ExceptionMessages
{
	private ExceptionMessages()
	{
	}

	/** The message of the exception, or its class name when it has none. */
	public static String getMessage(Throwable error)
	{
		if (error == null)
		{
			return "";
		}
		String message = error.getMessage();
		return (message == null || message.length() == 0) ? error.getClass().getName() : message;
	}

	/** The messages of the exception and of each of its causes, joined by ": ". */
	public static String getMessageChain(Throwable error)
	{
		StringBuilder buffer = new StringBuilder();
		// The walk stops at a cause that points to itself. An exception built with only a cause
		// takes that cause's toString as its message, so such a link repeats the cause's text.
		for (Throwable t = error; t != null; t = (t.getCause() == t ? null : t.getCause()))
		{
			if (buffer.length() > 0)
			{
				buffer.append(": ");
			}
			buffer.append(getMessage(t));
		}
		return buffer.toString();
	}

	/** The message of the deepest cause that has one. */
	public static String getUsefulMessage(Throwable error)
	{
		String useful = getMessage(error);
		// Each non-empty message overwrites the last, so the deepest one wins. When no link has a
		// message, the result is the top exception's class name.
		for (Throwable t = error; t != null; t = (t.getCause() == t ? null : t.getCause()))
		{
			if (t.getMessage() != null && t.getMessage().length() > 0)
			{
				useful = t.getMessage();
			}
		}
		return useful;
	}

	/** The class of the exception with its message chain. */
	public static String describe(Throwable error)
	{
		if (error == null)
		{
			return "";
		}
		return error.getClass().getName() + ": " + getMessageChain(error);
	}
}
