/*
 * An inode is known only by its number, which FileSystem's search compares for equality.
 */
package com.dalralin.backup.server.fs;

/**
 * An inode of a file system in a recovery point.
 */
public interface FsInode {
	long getInodeNumber();
}
