/*
 * openEntry reads block 0 and decodes its header with a fresh ByteReader. It keeps the store and
 * the header only when the header's type equals this class's format number, which subclasses pass
 * to the protected constructor. Once a format is open, the root and the block walk come from the
 * header, but every status or entry request fails, so any lookup below the root raises
 * FsException.
 */
package com.dalralin.backup.server.fs.v1;

import com.dalralin.backup.server.fs.BaseFileSystem;
import com.dalralin.backup.server.fs.BlockTreeWalker;
import com.dalralin.backup.server.fs.ByteReader;
import com.dalralin.backup.server.fs.FileEntry;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsInode;
import com.dalralin.backup.server.fs.FsRecord;
import com.dalralin.backup.server.fs.blocks.BlockStore;
import com.dalralin.backup.server.fs.records.FileHeader;

import java.io.IOException;

/**
 * The first on-disk format of a recovery point's file system: a 116-byte file header at the start of the
 * first block, whose type field holds the format (0 here). The later formats differ in that field. Only the
 * header is read; a record past it is refused with FsException, as its layout is not known here.
 */
public class FileSystemV1 extends BaseFileSystem {
	private final int formatType;
	protected BlockStore content;
	protected FileHeader header;

	public FileSystemV1() {
		this(0);
	}

	protected FileSystemV1(int formatType) {
		this.formatType = formatType;
	}

	@Override
	public FsRecord openEntry(BlockStore content) throws FsException, IOException {
		FileHeader record = new FileHeader();
		record.setReader(new ByteReader());
		record.parseHeader(content.readBlock(0), 0);
		// A mismatch throws before any field is assigned, so a failed open leaves an earlier store
		// and header in place.
		if (record.getType() != formatType) {
			throw new FsException("File header of format " + record.getType() + ", not " + formatType);
		}
		this.content = content;
		this.header = record;
		init();
		return record;
	}

	@Override
	public void init() throws IOException {
		if (header == null) {
			throw new FsException("No file system header has been read");
		}
	}

	@Override
	public FsInode getRoot() {
		// There is no root before a successful open, so callers get null rather than an exception.
		if (header == null) {
			return null;
		}
		// The file id is captured in a final local, so the returned inode keeps its number even if
		// another store is opened later.
		final long root = header.getFileId();
		return new FsInode() {
			public long getInodeNumber() {
				return root;
			}
		};
	}

	@Override
	public FileStat toNodeId(FsInode node) throws FsException, IOException {
		throw new FsException("No record of inode " + node.getInodeNumber() + " can be read in format " + formatType);
	}

	@Override
	public FileEntry getNodeObject(FileStat nodeId) throws FsException, IOException {
		throw new FsException("No record of inode " + nodeId.getInodeNumber() + " can be read in format " + formatType);
	}

	/** The blocks that the header counts, from the first. */
	@Override
	public BlockTreeWalker getTreeWalker() {
		// With no header the walk is empty: the first nextBlock(-1) returns -1.
		return new BlockTreeWalker(header == null ? 0 : header.getBlockCount());
	}

	@Override
	public String getSeparator() {
		return "/";
	}
}
