/*
 * Holds at most one of a FileVersion or a DiskSafeIdentity, each set by its own constructor;
 * getDiskSafeID turns whichever is held into the DiskSafeIdentity to repair.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.partition.DiskSafeIdentity;
import com.dalralin.util.ServerException;

/**
 * A storage file was left dirty (not cleanly saved) and needs recovery.
 */
public class DirtyException extends ServerException {
	private static final long serialVersionUID = 1L;

	private FileVersion version;
	private DiskSafeIdentity diskSafeID;

	public DirtyException(String message) {
		super(message);
	}

	public DirtyException(String message, FileVersion version) {
		super(message);
		this.version = version;
	}

	public DirtyException(String message, DiskSafeIdentity diskSafeID) {
		super(message);
		this.diskSafeID = diskSafeID;
	}

	/** The safe that needs repair: the one named, else the owner of the page that was found dirty. */
	public DiskSafeIdentity getDiskSafeID() {
		// Example: built with a version only, it returns version.getKey(); built with an id, it
		// returns that id; built with the message alone, it returns null.
		return diskSafeID != null || version == null ? diskSafeID : version.getKey();
	}
}
