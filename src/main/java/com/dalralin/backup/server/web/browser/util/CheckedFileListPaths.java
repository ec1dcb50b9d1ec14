/*
 * Holds the three path lists of a file browser selection as one serializable value. The
 * constructor stores the given lists as they are, and each getter hands back that same list, so a
 * change made through one getter shows to every holder.
 */
package com.dalralin.backup.server.web.browser.util;

import java.io.Serializable;
import java.util.List;

/**
 * The paths a user checked in the file browser, as an archive takes them: directories taken whole,
 * directories taken in part, and single files.
 */
public class CheckedFileListPaths implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These are raw lists, so nothing here fixes the element type and readers must cast what they
	 * take out.
	 */
	private final List archiveFullDirs;
	private final List archiveSomeDirs;
	private final List archiveFiles;

	public CheckedFileListPaths(List archiveFullDirs, List archiveSomeDirs, List archiveFiles) {
		this.archiveFullDirs = archiveFullDirs;
		this.archiveSomeDirs = archiveSomeDirs;
		this.archiveFiles = archiveFiles;
	}

	public List getArchiveFullDirs() {
		return archiveFullDirs;
	}

	public List getArchiveSomeDirs() {
		return archiveSomeDirs;
	}

	public List getArchiveFiles() {
		return archiveFiles;
	}
}
