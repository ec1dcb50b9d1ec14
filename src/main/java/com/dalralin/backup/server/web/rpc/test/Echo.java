/*
 * One call that takes a message and returns a string; EchoImpl returns the message itself.
 */
package com.dalralin.backup.server.web.rpc.test;

/** A cluster RPC service that answers with what it is sent, to test a connection between nodes. */
public interface Echo {
	String echo(String message);
}
