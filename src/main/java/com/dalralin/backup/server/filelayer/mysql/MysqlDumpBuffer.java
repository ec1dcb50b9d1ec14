/*
 * Holds a byte array that is allocated once at construction and handed out by reference, not
 * copied.
 */
package com.dalralin.backup.server.filelayer.mysql;

/** The bytes of one MySQL dump as the agent sends it. */
public class MysqlDumpBuffer {
	private final byte[] buffer;

	public MysqlDumpBuffer(int size) {
		buffer = new byte[size];
	}

	public byte[] getBuffer() {
		return buffer;
	}
}
