/*
 * A read-only view of one file's status. The default accept passes the status itself to the
 * writer's visit method.
 */
package com.dalralin.backup.server.fs;

/**
 * The status of a file in a recovery point, as stat(2) gives it: the mode (file type and permission
 * bits), the owner, the size in bytes and the modification time in seconds since 1970.
 */
public interface FileStat {
	int getMode();

	long getUid();

	long getGid();

	long getSize();

	long getModTime();

	long getInodeNumber();

	long getAccessTime();

	/** Hands this status to the writer of a file restore's metadata. */
	default void accept(com.dalralin.backup.server.task.worker.MetadataWriter writer) {
		writer.visit(this);
	}
}
