/*
 * Wraps the file system session of one recovery point for browser pages. The constructor takes the
 * host, disk safe and device from the recovery point. start() opens the session, and
 * getFileSystem() returns the inherited fileSystem field as it stands, so call start() first.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsSession;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebException;

/**
 * The file system of one recovery point, opened for the file browser: the session of the recovery
 * point's disk safe and partition, with the passphrase of an encrypted disk safe.
 */
public class IncrementalFileSystemSession extends FsSession {

	public IncrementalFileSystemSession(Incremental incremental, String encryptionPassword) {
		// The device is cast to Partition, so a recovery point whose device is of another kind
		// fails here with a ClassCastException.
		super(incremental.getHost(), incremental.getSet(), (Partition) incremental.getDevice(), incremental,
				encryptionPassword);
	}

	/** Opens the file system for a browser page. */
	public void start() throws WebException {
		try {
			open();
		} catch (WebException e) {
			throw e;
		} catch (ServerException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	public FileSystem getFileSystem() {
		return fileSystem;
	}
}
