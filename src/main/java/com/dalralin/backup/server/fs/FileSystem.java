/*
 * A caller first opens the file system on a block store. It then reaches inodes from the root or
 * from a path, turns an inode into its status and turns the status into an entry. The default
 * methods only forward to the abstract ones, so an implementation defines each operation once.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.blocks.BlockStore;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A file system read from the blocks of a recovery point: its root, its paths, the status of its files and
 * what they hold. The second names of the members (setContent, getRootInode, stat, readEntry, cacheEntries)
 * are the names that the workers call them by.
 */
public interface FileSystem {
	/** Reads the file system's header from content; throws FsException when content holds another format. */
	FsRecord openEntry(BlockStore content) throws FsException, IOException;

	void init() throws IOException;

	FsInode getRoot();

	FsInode getNodeByPath(String path) throws FsException, IOException;

	FsInode resolvePath(List path) throws IOException, FsException;

	FileStat toNodeId(FsInode node) throws FsException, IOException;

	FileEntry getNodeObject(FileStat nodeId) throws FsException, IOException;

	/** Takes the entries of a directory that will be read again (a cache hint). */
	void setOptions(Map map);

	List splitPathList(String path);

	String getSeparator();

	default FsRecord setContent(BlockStore content) throws FsException, IOException {
		return openEntry(content);
	}

	default FsInode getRootInode() {
		return getRoot();
	}

	default FileStat stat(FsInode node) throws FsException, IOException {
		return toNodeId(node);
	}

	default FileEntry readEntry(FileStat nodeId) throws FsException, IOException {
		return getNodeObject(nodeId);
	}

	default void cacheEntries(Map entries) {
		setOptions(entries);
	}

	/** The inode numbered key, searched from the root down (the file browser's links name directories so). */
	default FsInode getInodeByKey(long key) throws FsException, IOException {
		java.util.LinkedList pending = new java.util.LinkedList();
		java.util.Set seen = new java.util.HashSet();
		pending.add(getRoot());
		// Breadth-first: nodes are taken from the front and children are appended at the back, so
		// shallower inodes are found first.
		while (!pending.isEmpty()) {
			FsInode node = (FsInode) pending.removeFirst();
			// The number is tested before the seen check, so a match is returned even on a
			// repeated visit.
			if (node.getInodeNumber() == key) {
				return node;
			}
			// Each inode number is expanded only once, so a link or cycle back to a directory
			// cannot make the search loop forever.
			if (!seen.add(Long.valueOf(node.getInodeNumber()))) {
				continue;
			}
			FileEntry entry = getNodeObject(toNodeId(node));
			if (entry instanceof DirectoryListing) {
				pending.addAll(((DirectoryListing) entry).getEntries().values());
			}
		}
		throw new FsException("No inode " + key);
	}
}
