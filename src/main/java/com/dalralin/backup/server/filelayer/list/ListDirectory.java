/*
 * Lays out a directory record as the ListFile fields, an entry count and a table of child offsets.
 * Writing reserves the table with placeholder values and remembers where it starts. As each child
 * is written, writeNextInodeOffset seeks back to fill the next slot, then returns to the end.
 * Reading has its own cursor, so children come back in the order their offsets were stored.
 */
package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.backup.server.filelayer.io.InodeReader;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsInode;
import com.dalralin.util.UtilException;

/**
 * A directory of a file list: the fields of a ListFile, the count of its entries (2, 4 or 8 bytes, as the
 * validation flags say) and a table of one 4-byte file offset for each entry, filled in as the entries are
 * written after it.
 */
public class ListDirectory extends ListFile {
	private static final int OFFSET_BYTES = 4;

	private long inodeCount;
	private long tableOffset;
	/**
	 * Separate cursors into the table, one for writing and one for reading; only
	 * resetLastInodeRead rewinds the reading one.
	 */
	private long nextWriteIndex;
	private long lastInodeRead;

	public void copyFromInode(String filename, FileStat fStat, FsInode inode, int count) {
		copyFromInode(16384, filename, fStat, inode);
		this.inodeCount = count;
		// Counts above 65535 do not fit the 2-byte field, so the 4-byte width is chosen.
		if (count > 0xFFFF) {
			this.inodeCountBytes = MEDIUM_INODE_COUNT_BYTES;
		} else {
			this.inodeCountBytes = DEFAULT_INODE_COUNT_BYTES;
		}
	}

	protected static ListDirectory read(InodeReader ir, long readFromOffset, FileList list) throws FileLayerException {
		ListDirectory dir = new ListDirectory();
		dir.readListFile(ir, readFromOffset, 16384);
		try {
			if (dir.inodeCountBytes == LONG_INODE_COUNT_BYTES) {
				dir.inodeCount = ir.readLong();
			} else if (dir.inodeCountBytes == MEDIUM_INODE_COUNT_BYTES) {
				dir.inodeCount = ir.readUnsignedInt();
			} else {
				dir.inodeCount = ir.readUnsignedShort();
			}
		} catch (UtilException e) {
			throw new FileLayerException("Cannot read the entry count of directory " + dir.getName(), e);
		}
		// The table starts right after the count; entry i is later read by seeking to tableOffset
		// + 4*i.
		dir.tableOffset = ir.getOffset();
		return dir;
	}

	@Override
	protected long write(BufferedFileWriter buff) throws FileLayerException {
		long offset = super.write(buff);
		try {
			if (inodeCountBytes == MEDIUM_INODE_COUNT_BYTES) {
				buff.writeUnsignedInt(inodeCount);
			} else {
				buff.writeUnsignedShort((int) inodeCount);
			}
			// Recorded before the placeholders, so each slot's file offset is tableOffset +
			// 4*index.
			tableOffset = buff.getOffset();
			for (long i = 0; i < inodeCount; i++) {
				// Every slot starts as CORRUPTED_FILE_OFFSET, so a slot never filled in reads back
				// as that value.
				buff.writeUnsignedInt(CORRUPTED_FILE_OFFSET);
			}
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write directory " + getName(), e);
		}
		nextWriteIndex = 0;
		return offset;
	}

	/** Puts the offset of the next entry into the directory's table, and goes back to the end of the list. */
	protected void writeNextInodeOffset(BufferedFileWriter buff, long nextInodeOffset) throws FileLayerException {
		if (nextWriteIndex >= inodeCount) {
			throw new FileLayerException("Directory " + getName() + " has only " + inodeCount + " entries");
		}
		// The current end is saved so that writing continues after the last child once the slot is
		// patched.
		long end = buff.getOffset();
		try {
			// Example: with tableOffset 1000, the third entry (index 2) is written at 1008.
			buff.seek(tableOffset + nextWriteIndex * OFFSET_BYTES);
			buff.writeUnsignedInt(nextInodeOffset);
			buff.seek(end);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write an entry of directory " + getName(), e);
		}
		nextWriteIndex++;
	}

	/** The offset of the next entry of the directory, or -1 after the last. */
	protected long readNextInodeOffset(InodeReader ir) throws FileLayerException {
		if (lastInodeRead >= inodeCount) {
			return -1L;
		}
		ir.seek(tableOffset + lastInodeRead * OFFSET_BYTES);
		// Advanced before the read, so a failed read still moves on to the next entry.
		lastInodeRead++;
		try {
			return ir.readUnsignedInt();
		} catch (UtilException e) {
			throw new FileLayerException("Cannot read an entry of directory " + getName(), e);
		}
	}

	public void resetLastInodeRead() {
		lastInodeRead = 0;
	}
}
