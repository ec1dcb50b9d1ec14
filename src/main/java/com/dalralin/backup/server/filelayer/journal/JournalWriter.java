/*
 * Adds two aliases to FileLayerConfig. writeEntry forwards every argument unchanged to decode, so
 * it reads the stored bytes rather than writing them. getFlags returns the encryption setting.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.config.FileLayerConfig;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;

/**
 * The storage settings of a partition file layer under the name that the readers and writers of its
 * journal use (the same as FileLayerConfig).
 */
public class JournalWriter extends FileLayerConfig {
	public JournalWriter(PartitionFileLayer layer) {
		super(layer);
	}

	/** Reads the stored bytes of a block into buffer (see decode). */
	public void writeEntry(BlockData data, EntryVisitor entry, boolean checkFlag, byte[] buffer, int offset,
			int length) throws FileLayerException, DirtyException {
		// Because arguments pass straight through, a subclass override of decode, such as
		// BlockWriter's, also runs here.
		decode(data, entry, checkFlag, buffer, offset, length);
	}

	/** The encryption of the blocks (0: none). */
	public int getFlags() {
		return getEncryption();
	}
}
