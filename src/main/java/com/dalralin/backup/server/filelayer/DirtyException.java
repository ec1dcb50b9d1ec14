package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ServerException;

/**
 * A storage file was left dirty (not cleanly saved) and needs recovery.
 */
public class DirtyException extends ServerException {
	private static final long serialVersionUID = 1L;

	private FileVersion version;

	public DirtyException(String message) {
		super(message);
	}

	public DirtyException(String message, FileVersion version) {
		super(message);
		this.version = version;
	}

	public FileVersion getVersion() {
		return version;
	}
}
