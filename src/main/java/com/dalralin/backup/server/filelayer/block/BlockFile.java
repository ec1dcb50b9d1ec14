package com.dalralin.backup.server.filelayer.block;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;

import java.io.IOException;

/**
 * The block index file: a 16-byte header whose dirty field is at offset 14, then the record layers,
 * one after the other, each sized for RecordLayer.DEFAULT_CAPACITY records.
 */
public class BlockFile extends FileLayer {
	private static final long HEADER_SIZE = 16L;
	private static final long DIRTY_OFFSET = 14L;

	public BlockFile(BackingFile file) {
		super(file);
	}

	public BackingFile getFile() {
		return file;
	}

	public long baseOffsetFor(long revision) {
		return HEADER_SIZE + revision * RecordLayer.computeEndOffset(RecordLayer.DEFAULT_CAPACITY);
	}

	@Override
	public void setDirty(boolean dirty) throws FileLayerException {
		super.setDirty(dirty);
	}

	/** Takes the state of a layer's dirty field: a layer that was not saved (1) leaves the index dirty. */
	public void setStatus(int status) throws FileLayerException {
		if (status == 1) {
			setDirty(true);
		}
	}

	@Override
	protected int readDirtyField() throws FileLayerException {
		return readField(DIRTY_OFFSET);
	}

	@Override
	protected void updateDirtyField() throws FileLayerException {
		writeField(DIRTY_OFFSET);
	}

	@Override
	public synchronized void save() throws FileLayerException {
		if (isDirty()) {
			try {
				if (syncRequired) {
					file.sync();
				}
			} catch (IOException e) {
				throw new FileLayerException("Cannot save " + file.getFile(), e);
			}
			setDirty(false);
		}
	}
}
