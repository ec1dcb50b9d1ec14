/*
 * Fills a KeyValueMap owned by the caller. The constructor keeps the path and the map, and each
 * visit puts that path together with the mode, user and group IDs, size, and modification and
 * access times of the given FileStat.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsSession;
import com.dalralin.backup.server.util.KeyValueMap;

/**
 * Puts the metadata of a file of a recovery point (its path and its status) into the key and value pairs that a
 * file restore sends to the agent before the file's content.
 */
public class MetadataWriter {
	private final String path;
	private final KeyValueMap metadata;

	public MetadataWriter(String path, KeyValueMap metadata, FsSession session) {
		this.path = path;
		this.metadata = metadata;
	}

	public void visit(FileStat stat) {
		// Every value is stored as a decimal string, so a size of 4096 becomes 4096; the mode goes
		// through Integer and the other numbers through Long.
		metadata.put("path", path);
		metadata.put("mode", Integer.toString(stat.getMode()));
		metadata.put("uid", Long.toString(stat.getUid()));
		metadata.put("gid", Long.toString(stat.getGid()));
		metadata.put("size", Long.toString(stat.getSize()));
		metadata.put("mtime", Long.toString(stat.getModTime()));
		metadata.put("atime", Long.toString(stat.getAccessTime()));
	}
}
