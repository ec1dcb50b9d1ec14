/*
 * Defines the filling side of a block ring buffer: reserving a slot for a block, resetting or
 * rewinding, and reading the sizes, indexes and backing buffer.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;

import java.nio.ByteBuffer;

/**
 * The filling side of a block ring: its raw buffer and the slots that a block source reserves.
 */
public interface BlockBufferView {
	int reserveBlock(Block block) throws FileLayerException, BufferFullException;

	void reset();

	void rewind();

	int getBlockSize();

	int getBlockCount();

	int getReadIndex();

	int getWriteIndex();

	byte[] getBuffer();

	ByteBuffer getByteBuffer();
}
