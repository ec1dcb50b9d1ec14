/*
 * A file entry that carries one string and nothing else.
 */
package com.dalralin.backup.server.fs;

/**
 * A file entry that holds a name (for a symbolic link, its target).
 */
public interface FsNamedRecord extends FileEntry {
	String getName();
}
