/*
 * Holds one checked entry; only path survives serialization, because the status and inode fields
 * are transient and are null after deserializing.
 */
package com.dalralin.backup.server.filelayer.list.checked;

import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsInode;

import java.io.Serializable;

/** A file that a user checked in the file browser: its path in the recovery point, its status and inode. */
public class CheckedFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private String path;
	/**
	 * Filled in during the walk together with inodePtr.
	 */
	private transient FileStat inode;
	private transient FsInode inodePtr;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setInode(FileStat inode) {
		this.inode = inode;
	}

	public FsInode getInodePtr() {
		return inodePtr;
	}

	public void setInodePtr(FsInode inodePtr) {
		this.inodePtr = inodePtr;
	}
}
