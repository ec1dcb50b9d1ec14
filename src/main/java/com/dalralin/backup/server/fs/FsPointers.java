/*
 * Wraps a bare inode number as an FsInode, so a number passed on by the file browser can be used
 * where an inode is expected; toString gives the plain number.
 */
package com.dalralin.backup.server.fs;

/** Inodes known only by their number, as the file browser hands them on. */
public class FsPointers {

	/** The inode with the given number in a recovery point's file system. */
	public static class FilePointer implements FsInode {
		private final long inodeNumber;

		public FilePointer(long inodeNumber) {
			this.inodeNumber = inodeNumber;
		}

		public long getInodeNumber() {
			return inodeNumber;
		}

		@Override
		public String toString() {
			return Long.toString(inodeNumber);
		}
	}
}
