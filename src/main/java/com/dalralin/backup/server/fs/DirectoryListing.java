/*
 * FileSystem's inode search treats the values of this map as FsInode.
 */
package com.dalralin.backup.server.fs;

import java.util.Map;

/**
 * The entries of a directory, by name.
 */
public interface DirectoryListing extends FileEntry {
	Map getEntries();
}
