/*
 * Reads a file channel into a block buffer view and splits each read into blocks of at most
 * blockSize bytes, reserving each block in the view. Block indexes run on across calls, so they
 * number blocks from the start of the channel.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileChannelBlockReader extends BlockSource {
	private FileChannel channel;
	/**
	 * Counts blocks over the reader's lifetime; it is never reset by read().
	 */
	private long blockIndex;
	protected int blockSize;

	public FileChannelBlockReader(BlockBufferView blockBufferView,
			FileChannel channel) {
		super(blockBufferView);
		this.channel = channel;
		initState();
	}

	private void initState() {
		this.blockIndex = 0L;
		this.blockSize = this.view.getBlockSize();
	}

	@Override
	public int read() throws ServerException {
		boolean fc = FlowGuard.enabled;
		int numRead = 0;
		this.blockCount = 0;
		this.position = 0;
		try {
			this.view.reset();
			int bytesRead = this.channel.read(this.byteBuffer);
			if (bytesRead == -1) {
				return -1;
			}
			numRead += bytesRead;
			int acum = bytesRead;
			while (acum > 0) {
				this.block.reset();
				this.block.data = this.data;
				this.block.buffer = this.byteBuffer;
				this.block.offset = this.position;
				// When FlowGuard.enabled is set, a single block takes all remaining bytes and the
				// loop stops after it.
				if (acum > this.blockSize) {
					this.block.length = this.blockSize;
					if (fc)
						this.block.length = acum;
				} else {
					this.block.length = acum;
				}
				this.position += this.block.length;
				acum -= this.block.length;
				this.block.index = this.blockIndex;
				this.block.marked = false;
				this.view.reserveBlock(this.block);

				this.blockIndex += 1L;
				this.blockCount += 1;
				if (fc)
					break;
			}
		} catch (IOException e) {
			throw new FileLayerException(READ_FAILED, e);
		}
		return numRead;
	}

	private static final String READ_FAILED = ""
			.intern();
}
