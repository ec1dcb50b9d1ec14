/*
 * Finds the MySQL dump that a backup stored in a host's disk safe for one instance and recovery
 * point, reads its payload past the fixed header, and parses that payload as an XML DOM document;
 * toXmlString turns a document back into text. A tree link enters through load(String), which
 * decodes it and calls the id-based load, which in turn calls readDump and parse. Every failure on
 * the way (no matching dump, damaged length, unreadable file, bad XML) surfaces as
 * ServerException.
 */
package com.dalralin.backup.server.web.tree;

import com.dalralin.backup.server.filelayer.mysql.MysqlDumpWriter;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Loads the database tree document of a MySQL instance in a recovery point of a host, from the dump
 * file that the backup wrote in the disk safe; serialises a document to its XML text.
 */
public class DbDocumentLoader {
	private final User user;
	private final Host host;

	public DbDocumentLoader(User user, Host host) {
		this.user = user;
		this.host = host;
	}

	/** The document of the tree item's MySQL instance and recovery point. */
	public Document load(String state) throws ServerException {
		// The link's database and table slots are ignored; only the instance, disk safe and
		// recovery point choose the document.
		StateIdentifier stateId = BaseScreen.parseState(state);
		return load(stateId.getInstanceId(), stateId.getSetId(), stateId.getIncrementalId());
	}

	public Document load(String mysqlInstanceID, long setID, long incrementalID) throws ServerException {
		UUID instanceID = new UUID(mysqlInstanceID);
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
		// The instance and host UUIDs are passed as their high and low 64-bit halves; this lists
		// the instance's dumps in the disk safe, and the loop below keeps the first one whose
		// recovery point id matches.
		Records dumps = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient().doGetAllByInstanceHostSet(
				instanceID.getMostSignificantBits(), instanceID.getLeastSignificantBits(),
				host.getHostID().getMostSignificantBits(), host.getHostID().getLeastSignificantBits(), setID, 0,
				Integer.MAX_VALUE);
		for (int i = 0; i < dumps.size(); i++) {
			MYSQLIncremental dump = (MYSQLIncremental) dumps.get(i);
			if (dump.getIncremental().getIncrementalID() == incrementalID) {
				// The file is named by the dump record and lies in the directory
				// PartitionFileLayer gives for the host, the disk safe and its storage disk.
				File file = new File(PartitionFileLayer.getSetDirectory(host, set, set.getStorageDisk(), false),
						dump.getFileName());
				return parse(readDump(file));
			}
		}
		throw new ServerException("No MySQL dump of instance " + mysqlInstanceID + " in recovery point "
				+ incrementalID + " of disk safe " + setID);
	}

	/** The dump bytes after the header that MysqlDumpWriter wrote. */
	static byte[] readDump(File file) throws ServerException {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			// The payload length is the last 8 bytes of the header, so after readLong the file
			// pointer stands at HEADER_LENGTH, the first payload byte, which is where readFully
			// starts.
			in.seek(MysqlDumpWriter.HEADER_LENGTH - 8);
			long length = in.readLong();
			// A negative length, or one longer than what follows the header, marks the file as
			// damaged; e.g. with a header of H bytes, a file of H + 100 bytes accepts lengths 0 to
			// 100, which also keeps readFully from reaching end of file.
			if (length < 0 || length > in.length() - MysqlDumpWriter.HEADER_LENGTH) {
				throw new ServerException("Damaged MySQL dump " + file);
			}
			byte[] dump = new byte[(int) length];
			in.readFully(dump);
			return dump;
		} catch (IOException e) {
			throw new ServerException("Cannot read the MySQL dump " + file, e);
		}
	}

	static Document parse(byte[] xml) throws ServerException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new ServerException("The MySQL dump is not a database document", e);
		}
	}

	public static String toXmlString(Document document) throws TransformerException {
		// An identity transform with default output settings copies the tree into the writer
		// unchanged.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
