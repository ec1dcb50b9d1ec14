/*
 * Returns the very object it was given, null included, without copying it.
 */
package com.dalralin.backup.server.web.rpc.test;

/** Answers an echo request with its message. */
public class EchoImpl implements Echo {
	public String echo(String message) {
		return message;
	}
}
