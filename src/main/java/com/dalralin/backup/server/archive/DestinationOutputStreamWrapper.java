/*
 * open returns the stream the archive is written to and reports failure as a ServerException
 * rather than an IOException; setSourceDate gives the wrapper a Date.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.util.ServerException;

import java.io.OutputStream;
import java.util.Date;

/**
 * Opens the stream an archive is written to on a destination (local file system, FTP, SFTP, CIFS share). The
 * destination's settings are set into its fields by name before open().
 */
public interface DestinationOutputStreamWrapper {
	OutputStream open() throws ServerException;

	void setSourceDate(Date sourceDate);
}
