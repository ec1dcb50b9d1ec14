/*
 * Has two stream accessors; the default getContentStream always returns the first, so the second
 * is reached only through getSecond.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.blocks.ContentStream;

/**
 * A file entry whose data is held in one or two streams.
 */
public interface RecordTree extends FileEntry {
	ContentStream getFirst();

	ContentStream getSecond();

	/** The stream of the content (the first stream). */
	default ContentStream getContentStream() {
		return getFirst();
	}
}
