/*
 * Adds to CheckedFile the directory's inode key, a whole-directory flag and the set of names
 * checked inside it.
 */
package com.dalralin.backup.server.filelayer.list.checked;

import java.util.HashSet;

/** A directory checked in the file browser, known by its inode number (-1 for the root), and the files checked in it. */
public class CheckedDirectory extends CheckedFile {
	private static final long serialVersionUID = 1L;

	private Long inodeNumber;
	private boolean allFilesChecked;
	private HashSet checkedFiles = new HashSet();

	public CheckedDirectory(Long inodeNumber) {
		this.inodeNumber = inodeNumber;
	}

	public boolean isAllFilesChecked() {
		return allFilesChecked;
	}

	public void setAllFilesChecked(boolean allFilesChecked) {
		this.allFilesChecked = allFilesChecked;
	}

	/**
	 * Matches the exact entry name within this directory, not a path.
	 */
	public boolean isFileChecked(String name) {
		return checkedFiles.contains(name);
	}
}
