package com.dalralin.backup.server.fs;

import java.io.InputStream;

/**
 * The content of a file in a recovery point, read through a ContentStream.
 */
public interface FileContent {

	/** A stream over the bytes of one file. */
	public static abstract class ContentStream extends InputStream {
	}
}
