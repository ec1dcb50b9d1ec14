/*
 * Base for producers that fill a block buffer view. The constructor caches the view's byte array
 * and ByteBuffer so that subclasses write straight into the storage the view exposes.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.util.ServerException;

import java.nio.ByteBuffer;

/**
 * Fills a block ring from some input: each read() refills the ring's buffer and reserves one slot a block.
 */
public abstract class BlockSource {
	protected BlockBufferView view;
	protected Block block;
	protected byte[] data;
	protected ByteBuffer byteBuffer;
	protected int blockCount;
	protected int position;

	public BlockSource(BlockBufferView view) {
		this.view = view;
		// A single Block is created once per source and stays available to the subclass across all
		// its read calls.
		this.block = new Block();
		this.data = view.getBuffer();
		this.byteBuffer = view.getByteBuffer();
	}

	/** Reads the next run of blocks into the ring; returns the bytes read, -1 at the end of the input. */
	public abstract int read() throws ServerException;
}
