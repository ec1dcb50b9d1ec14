package com.dalralin.backup.server.fs;

/**
 * A file entry that holds a name (for a symbolic link, its target).
 */
public interface FsNamedRecord extends FileEntry {
	String getName();

	/** The target of a link, which its record holds as its name. */
	default String getTarget() {
		return getName();
	}
}
