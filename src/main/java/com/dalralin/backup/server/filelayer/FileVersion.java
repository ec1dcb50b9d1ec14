/*
 * Identifies a page by its index, with the owning safe, the page type and the data file id as
 * extras. Equality and hashing use only the index and the file id, so two versions of one page
 * with different keys or page types are equal. Several getters return the same index under
 * different names.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.partition.DiskSafeIdentity;

/**
 * Names one layer (page) of a storage file: its index in the file (the revision that the page stores), the
 * safe that owns the file, the page type and the data file id.
 */
public class FileVersion {
	private final long revision;
	private DiskSafeIdentity key;
	private int pageType;
	private int fileId;

	/**
	 * The key stays null and pageType and fileId stay 0, so toString leaves out the file and the
	 * safe.
	 */
	public FileVersion(long revision) {
		this.revision = revision;
	}

	public FileVersion(DiskSafeIdentity key, long index, int pageType, int fileId) {
		this(index);
		this.key = key;
		this.pageType = pageType;
		this.fileId = fileId;
	}

	public long getRevision() {
		return revision;
	}

	public long getIndex() {
		return revision;
	}

	public long getVersionNumber() {
		return revision;
	}

	public long getStoredId() {
		return revision;
	}

	public long getBlockId() {
		return revision;
	}

	public long getValue() {
		return revision;
	}

	/** The id of the data file that holds the page. */
	public int getBlockCount() {
		return fileId;
	}

	public int getRecordLimit() {
		return pageType;
	}

	public DiskSafeIdentity getKey() {
		return key;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FileVersion && ((FileVersion) other).revision == revision
				&& ((FileVersion) other).fileId == fileId;
	}

	@Override
	public int hashCode() {
		// Folds the long index into an int and adds 31 times the file id: index 5 in file 2 hashes
		// to 5 + 62 = 67.
		return (int) (revision ^ (revision >>> 32)) + 31 * fileId;
	}

	@Override
	public String toString() {
		return "revision " + revision + (key == null ? "" : " of file " + fileId + " in " + key);
	}
}
