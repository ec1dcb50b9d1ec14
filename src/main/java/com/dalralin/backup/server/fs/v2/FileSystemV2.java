/*
 * Only passes 1 as the expected header type; all reading is inherited from FileSystemV1.
 */
package com.dalralin.backup.server.fs.v2;

import com.dalralin.backup.server.fs.v1.FileSystemV1;

/**
 * Format 2 of a recovery point's file system: the format-1 header with 1 in its type field.
 */
public class FileSystemV2 extends FileSystemV1 {
	public FileSystemV2() {
		super(1);
	}
}
