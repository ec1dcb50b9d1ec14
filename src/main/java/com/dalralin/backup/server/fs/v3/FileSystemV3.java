/*
 * Only passes 2 as the expected header type; all reading is inherited from FileSystemV1.
 */
package com.dalralin.backup.server.fs.v3;

import com.dalralin.backup.server.fs.v1.FileSystemV1;

/**
 * Format 3 of a recovery point's file system: the format-1 header with 2 in its type field.
 */
public class FileSystemV3 extends FileSystemV1 {
	public FileSystemV3() {
		super(2);
	}
}
