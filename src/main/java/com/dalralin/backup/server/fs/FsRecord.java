/*
 * parseHeader decodes in place from an array at an offset and reports failures as FsException.
 */
package com.dalralin.backup.server.fs;

/**
 * A fixed-layout record of a file system, decoded from its bytes.
 */
public interface FsRecord {
	int getTypeCode();

	void parseHeader(byte[] bytes, int position) throws FsException;
}
