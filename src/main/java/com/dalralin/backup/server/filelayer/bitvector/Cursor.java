/*
 * Holds one mutable position; -1 means no block has been visited yet, since 0 is a real block
 * index.
 */
package com.dalralin.backup.server.filelayer.bitvector;

/**
 * The position of a walk over a block index file: the last device block index visited.
 */
public class Cursor {
	public long index = -1L;
}
