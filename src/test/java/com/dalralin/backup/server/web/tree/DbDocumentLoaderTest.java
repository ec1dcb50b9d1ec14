/*
 * Writes a dump file the way the backup writes it, a header and then the XML bytes, into a
 * temporary folder. It then checks that DbDocumentLoader reads it back and parses it into a DOM
 * document, and that a file cut short is refused.
 */
package com.dalralin.backup.server.web.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.mysql.MysqlDumpBuffer;
import com.dalralin.backup.server.filelayer.mysql.MysqlDumpWriter;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class DbDocumentLoaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The file is always named "dump" in the test's own temporary folder, so each test starts from
	 * a new file.
	 */
	private File writeDump(String xml) throws Exception {
		File file = new File(folder.getRoot(), "dump");
		BackingFile backingFile = new BackingFile(file, "rw", false);
		MysqlDumpWriter writer = new MysqlDumpWriter(backingFile);
		writer.writeHeader(7L, 3L, 1, new QuotaTracker());
		byte[] bytes = xml.getBytes("UTF-8");
		// The buffer is sized to the exact UTF-8 byte count and filled in place, so the body holds
		// only the XML.
		MysqlDumpBuffer buffer = new MysqlDumpBuffer(bytes.length);
		System.arraycopy(bytes, 0, buffer.getBuffer(), 0, bytes.length);
		writer.writeDump(buffer, new QuotaTracker());
		// The writer is closed before its backing file, so everything it has written reaches the
		// file first.
		writer.close();
		backingFile.close();
		return file;
	}

	@Test
	public void dumpWrittenByTheBackupLoadsAsTheTreeDocument() throws Exception {
		File file = writeDump("<mysql><db><name>shop</name><table>orders</table></db></mysql>");
		Document doc = DbDocumentLoader.parse(DbDocumentLoader.readDump(file));
		assertEquals("mysql", doc.getDocumentElement().getNodeName());
		assertEquals("shop", doc.getElementsByTagName("name").item(0).getTextContent());
		assertEquals("orders", doc.getElementsByTagName("table").item(0).getTextContent());
	}

	@Test
	public void cutDumpIsRefused() throws Exception {
		File file = writeDump("<mysql/>");
		RandomAccessFile cut = new RandomAccessFile(file, "rw");
		// This keeps the header and just two of the eight bytes of "<mysql/>", so readDump must
		// fail with a ServerException and not parse a partial body.
		cut.setLength(MysqlDumpWriter.HEADER_LENGTH + 2);
		cut.close();
		try {
			DbDocumentLoader.readDump(file);
			fail();
		} catch (ServerException expected) {
		}
	}
}
