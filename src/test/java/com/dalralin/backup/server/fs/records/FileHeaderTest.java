/*
 * Checks that FileHeader.parseHeader refuses a 120-byte array at offset 8, which leaves only 112
 * bytes after the offset, by throwing FsException.
 */
package com.dalralin.backup.server.fs.records;

import com.dalralin.backup.server.fs.ByteReader;
import com.dalralin.backup.server.fs.FsException;

import org.junit.Test;

public class FileHeaderTest {
	@Test(expected = FsException.class)
	public void shortHeaderIsRefused() throws Exception {
		FileHeader header = new FileHeader();
		header.setReader(new ByteReader());
		header.parseHeader(new byte[120], 8);
	}
}
