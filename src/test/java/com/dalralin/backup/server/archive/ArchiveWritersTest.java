/*
 * Writes small entry sets through the tar and zip writers into memory and reads them back with the
 * Ant tar reader and java.util.zip. It checks names, modes, owner, times and content. Stats and
 * content streams are built inline, so no file system or recovery point is involved.
 */
package com.dalralin.backup.server.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.fs.FileContent.ContentStream;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsNamedRecord;
import com.dalralin.util.ServerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.junit.Test;

public class ArchiveWritersTest {
	/**
	 * Seconds since the epoch; tar entries report milliseconds, hence the factor of 1000 in the
	 * comparison.
	 */
	private static final long MOD_TIME = 1700000000L;

	/**
	 * A fixed stat for every entry (uid 1000, gid 100, inode 2, both times MOD_TIME), with only
	 * mode and size varying.
	 */
	private static FileStat stat(final int mode, final long size) {
		return new FileStat() {
			public int getMode() {
				return mode;
			}

			public long getUid() {
				return 1000;
			}

			public long getGid() {
				return 100;
			}

			public long getSize() {
				return size;
			}

			public long getModTime() {
				return MOD_TIME;
			}

			public long getAccessTime() {
				return MOD_TIME;
			}

			public long getInodeNumber() {
				return 2;
			}
		};
	}

	/**
	 * Wraps the bytes in a ByteArrayInputStream, whose reads return -1 at the end.
	 */
	private static ContentStream content(final byte[] data) {
		final ByteArrayInputStream in = new ByteArrayInputStream(data);
		return new ContentStream() {
			public int read() {
				return in.read();
			}

			public int read(byte[] b, int off, int len) {
				return in.read(b, off, len);
			}
		};
	}

	/**
	 * Writes a directory, a regular file with the given data and a FIFO, using the POSIX type bits
	 * 040000, 0100000 and 010000. The zip output keeps only the first two, as
	 * zipWrittenAndReadBack shows.
	 */
	private static byte[] writeTwoEntries(FileArchiveOutputStreamWrapper writer, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.open(out);
		writer.write("home", stat(040755, 0), null, null);
		writer.write("home/a.txt", stat(0100644, data.length), null, content(data));
		writer.write("home/fifo", stat(010644, 0), null, null);
		writer.close();
		return out.toByteArray();
	}

	private static byte[] readAll(java.io.InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[100];
		int n;
		// Stops on 0 as well as -1, so a read that returns nothing ends the copy.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void tarWrittenAndReadBack() throws Exception {
		byte[] data = "hello tar".getBytes();
		// Runs once plain and once compressed; for the compressed run the reader undoes the
		// compression with a GZIPInputStream.
		for (int compressed = 0; compressed < 2; compressed++) {
			TarArchiveOutputStream writer = new TarArchiveOutputStream();
			writer.tarUseCompression = compressed == 1;
			byte[] archive = writeTwoEntries(writer, data);
			java.io.InputStream raw = new ByteArrayInputStream(archive);
			TarInputStream in = new TarInputStream(compressed == 1 ? new GZIPInputStream(raw) : raw);
			TarEntry dir = in.getNextEntry();
			// The tar writer gives directory names a trailing slash.
			assertEquals("home/", dir.getName());
			assertTrue(dir.isDirectory());
			TarEntry file = in.getNextEntry();
			assertEquals("home/a.txt", file.getName());
			// Only the permission bits are compared; the entry's type bits are not checked.
			assertEquals(0644, file.getMode() & 0777);
			assertEquals(1000, file.getUserId());
			assertEquals(MOD_TIME * 1000L, file.getModTime().getTime());
			assertEquals("hello tar", new String(readAll(in)));
			TarEntry fifo = in.getNextEntry();
			assertEquals("home/fifo", fifo.getName());
			assertNull(in.getNextEntry());
			in.close();
		}
	}

	@Test
	public void zipWrittenAndReadBack() throws Exception {
		byte[] data = "hello zip, hello zip, hello zip".getBytes();
		// null leaves the level unset and 9 is the highest deflate level; both still give DEFLATED
		// entries.
		Integer[] levels = { null, Integer.valueOf(9) };
		for (int i = 0; i < levels.length; i++) {
			ZipArchiveOutputStreamWrapper writer = new ZipArchiveOutputStreamWrapper();
			writer.setZipCompressionLevel(levels[i]);
			ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(writeTwoEntries(writer, data)));
			ZipEntry dir = in.getNextEntry();
			// Unlike tar, the zip directory entry keeps its name without a trailing slash.
			assertEquals("home", dir.getName());
			ZipEntry file = in.getNextEntry();
			assertEquals("home/a.txt", file.getName());
			assertEquals(ZipEntry.DEFLATED, file.getMethod());
			assertEquals(new String(data), new String(readAll(in)));
			// The FIFO written third yields no zip entry.
			assertNull(in.getNextEntry());
			in.close();
		}
	}

	@Test
	public void shortContentRefused() throws Exception {
		TarArchiveOutputStream writer = new TarArchiveOutputStream();
		// The field takes a Boolean, so both a boolean expression and Boolean.FALSE fit.
		writer.tarUseCompression = Boolean.FALSE;
		writer.open(new ByteArrayOutputStream());
		try {
			// The stat claims 10 bytes but the stream ends after 5, and the writer must refuse
			// that with a ServerException.
			writer.write("a.txt", stat(0100644, 10), null, content("short".getBytes()));
			fail("short content accepted");
		} catch (ServerException expected) {
		}
	}

	@Test
	public void tarSymbolicLinkKeepsItsPathAndTarget() throws Exception {
		TarArchiveOutputStream writer = new TarArchiveOutputStream();
		writer.tarUseCompression = Boolean.FALSE;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.open(out);
		// Mode 0120777 is a symbolic link; the named record's name is the link target, and no
		// content is given.
		writer.write("home/link", stat(0120777, 0), new FsNamedRecord() {
			public String getName() {
				return "a.txt";
			}
		}, null);
		writer.close();
		TarEntry link = new TarInputStream(new ByteArrayInputStream(out.toByteArray())).getNextEntry();
		assertEquals("home/link", link.getName());
		assertEquals("a.txt", link.getLinkName());
	}

	@Test
	public void tarWithoutTheCompressionFlagIsWrittenPlain() throws Exception {
		// The compression flag is left unset here, and the output must still read as plain tar.
		byte[] archive = writeTwoEntries(new TarArchiveOutputStream(), new byte[0]);
		assertEquals("home/", new TarInputStream(new ByteArrayInputStream(archive)).getNextEntry().getName());
	}
}
