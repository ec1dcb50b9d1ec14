/*
 * Casts both arguments to ListFile, so any other type throws ClassCastException; names compare
 * with String.compareTo, which is case-sensitive.
 */
package com.dalralin.backup.server.filelayer.list;

import java.util.Comparator;

/** The order of a file listing: directories first, then by name. */
public class FileCompare implements Comparator {
	public int compare(Object first, Object second) {
		ListFile a = (ListFile) first;
		ListFile b = (ListFile) second;
		if (a.isDirectory() != b.isDirectory()) {
			return a.isDirectory() ? -1 : 1;
		}
		return a.getName().compareTo(b.getName());
	}
}
