/*
 * open takes the destination stream and returns the stream the archive goes to; each write adds
 * one entry built from a path, its stat, its entry and its content stream; close finishes the
 * archive, and getMIMEType names the result's type.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.fs.FileContent.ContentStream;
import com.dalralin.backup.server.fs.FileEntry;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes files of a recovery point into an archive (tar, zip) on a stream.
 */
public interface FileArchiveOutputStreamWrapper {
	OutputStream open(OutputStream os) throws ServerException;

	void write(String entryPath, FileStat fileStat, FileEntry fileEntry, ContentStream contentStream) throws ServerException;

	void close() throws IOException;

	String getMIMEType();
}
