/*
 * Round trip of FileLayerPart. The write helper creates a part file with room for 2 entries of 4
 * bytes, writes only entry 1 and saves when asked. The reload helper opens the same file through a
 * new BackingFile. Reload refuses an unsaved file and a truncated header, and reading an entry
 * that was never written fails.
 */
package com.dalralin.backup.server.filelayer.part;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLayerPartTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by write and used by reload, so every test must call write first.
	 */
	private File file;

	/** A part file of 2 entries of 4 bytes; the second entry is written, the file saved if asked. */
	private void write(boolean save) throws Exception {
		file = folder.newFile();
		FileLayerPart part = new FileLayerPart(new BackingFile(file, "rw", false));
		QuotaTracker quota = new QuotaTracker();
		// After a reload, the part reports block count 5 and data length 16 from this call.
		part.create(2, 5, 4, 16, quota);
		Record record = new Record(4);
		record.setValue(99L);
		// Index 3 is the last of the 4 data bytes, and the readback expects { 0, 0, 0, 42 }.
		record.getData()[3] = 42;
		part.writeEntry(1, record, quota);
		if (save) {
			part.save();
		}
	}

	private FileLayerPart reload() throws Exception {
		FileLayerPart part = new FileLayerPart(new BackingFile(file, "rw", false));
		part.reload();
		return part;
	}

	@Test
	public void savedPartReloadsWithItsHeaderAndEntries() throws Exception {
		write(true);
		FileLayerPart part = reload();
		assertEquals(5, part.getBlockCount());
		assertEquals(16, part.getDataLength());
		Record record = new Record(4);
		part.readEntry(1, record);
		assertEquals(99L, record.getValue());
		assertArrayEquals(new byte[] { 0, 0, 0, 42 }, record.getData());
	}

	@Test(expected = FileLayerException.class)
	public void unsavedPartIsRefused() throws Exception {
		write(false);
		reload();
	}

	@Test(expected = FileLayerException.class)
	public void shortHeaderIsRefused() throws Exception {
		write(true);
		RandomAccessFile shortened = new RandomAccessFile(file, "rw");
		// Cutting the saved file to 20 bytes leaves too little for the header, so reload refuses
		// it.
		shortened.setLength(20);
		shortened.close();
		reload();
	}

	@Test(expected = FileLayerException.class)
	public void entryNeverWrittenIsRefused() throws Exception {
		write(true);
		// Entry 0 lies within the 2 entries but was never written, so reading it throws.
		reload().readEntry(0, new Record(4));
	}
}
