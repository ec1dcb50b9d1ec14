package com.dalralin.backup.server.filelayer;

/**
 * Names one layer of a storage file: its revision, the index of the layer in the file.
 */
public class FileVersion {
	private final long revision;

	public FileVersion(long revision) {
		this.revision = revision;
	}

	public long getRevision() {
		return revision;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FileVersion && ((FileVersion) other).revision == revision;
	}

	@Override
	public int hashCode() {
		return (int) (revision ^ (revision >>> 32));
	}

	@Override
	public String toString() {
		return "revision " + revision;
	}
}
