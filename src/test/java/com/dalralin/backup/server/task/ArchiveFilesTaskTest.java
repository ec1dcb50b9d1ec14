package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.archive.ArchiveTypeSupport;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.fs.FileContent.ContentStream;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.web.option.UIOption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveFilesTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The options as the task form posts them, checked as ArchiveFilesTaskUtil checks them. */
	private static Map options(List inputOptions, Map posted) throws Exception {
		Map values = new HashMap();
		for (Iterator it = inputOptions.iterator(); it.hasNext();) {
			UIOption option = (UIOption) it.next();
			values.put(option.getParamName(), option.validate((String) posted.get(option.getParamName())));
		}
		return values;
	}

	private static FileStat file(final long size) {
		return new FileStat() {
			public int getMode() {
				return 0100644;
			}

			public long getUid() {
				return 0;
			}

			public long getGid() {
				return 0;
			}

			public long getSize() {
				return size;
			}

			public long getModTime() {
				return 1700000000L;
			}

			public long getAccessTime() {
				return 1700000000L;
			}

			public long getInodeNumber() {
				return 12;
			}
		};
	}

	private ArchiveFilesTask localTask(File dir) throws Exception {
		ArchiveFilesTask task = new ArchiveFilesTask();
		task.setDestinationType(ArchiveTypeSupport.toDestinationType(0));
		task.setArchiveType(ArchiveTypeSupport.toFileArchiveType(FileArchiveType.TAR.ordinal()));
		Map posted = new HashMap();
		posted.put("localArchivePath", dir.getPath());
		posted.put("localArchiveName", "home.tgz");
		posted.put("tarUseCompression", "on");
		task.setDestinationOptions(options(task.getDestinationType().getInputOptions(), posted));
		task.setArchiveOptions(options(task.getArchiveType().getInputOptions(), posted));
		task.filenameDate = new Date(1700000000000L);
		return task;
	}

	@Test
	public void archiveOptionsReachTheWriter() throws Exception {
		// the local destination itself stops on the archive name (FilenameTemplateUtil's hidden patterns make it
		// longer than a file name may be), so the archive is written to a stream here
		ArchiveFilesTask task = localTask(folder.newFolder());
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		task.destOS = written;
		task.openArchiveOutputStream();
		final byte[] data = "contents of a file".getBytes("UTF-8");
		final ByteArrayInputStream in = new ByteArrayInputStream(data);
		task.archOS.write("home/a.txt", file(data.length), null, new ContentStream() {
			public int read() {
				return in.read();
			}

			public int read(byte[] b, int off, int len) {
				return in.read(b, off, len);
			}
		});
		task.archOS.close();

		// tarUseCompression was set from the posted "on": the tar is gzipped
		TarInputStream tar = new TarInputStream(new GZIPInputStream(new ByteArrayInputStream(written.toByteArray())));
		TarEntry entry = tar.getNextEntry();
		assertEquals("home/a.txt", entry.getName());
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		tar.copyEntryContents(read);
		assertEquals("contents of a file", read.toString("UTF-8"));
		assertNull(tar.getNextEntry());
	}

	@Test
	public void anOptionThatIsNoFieldOfTheDestinationIsRefused() throws Exception {
		ArchiveFilesTask task = localTask(folder.newFolder());
		task.getDestinationOptions().put("noSuchOption", "x");
		try {
			task.openDestinationOutputStream();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof NoSuchFieldException);
		}
		assertNull(task.destOS);
	}
}
