/*
 * Writes a dump file as a fixed header followed by the dump body, always at absolute file
 * positions. Call writeHeader first: it puts zero in the length slot, and writeDump later
 * overwrites that slot with the real byte count before writing the body. Each header or body write
 * is checked with the quota tracker before it runs and counted after it succeeds. The length field
 * follows the furthest byte written.
 */
package com.dalralin.backup.server.filelayer.mysql;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes a MySQL dump file of a recovery point: a header (set id, recovery point id, device type, dump length)
 * and then the dump's bytes. The bytes written are counted in the set's quota.
 */
public class MysqlDumpWriter {
	/**
	 * Set id, recovery point id and dump length take 8 bytes each and device type takes 4, so
	 * 8+8+4+8 = 28; the length slot is the last 8 bytes, at offset 20.
	 */
	public static final int HEADER_LENGTH = 8 + 8 + 4 + 8;

	private final BackingFile file;
	private long setID;
	private long incrementalID;
	private long length;

	public MysqlDumpWriter(BackingFile file) {
		this.file = file;
	}

	public void writeHeader(long setID, long incrementalID, int deviceType, QuotaTracker quota) throws FileLayerException {
		this.setID = setID;
		this.incrementalID = incrementalID;
		ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
		header.putLong(setID).putLong(incrementalID).putInt(deviceType).putLong(0L);
		header.flip();
		write(header, 0L, quota);
	}

	public void writeDump(MysqlDumpBuffer dump, QuotaTracker quota) throws FileLayerException {
		byte[] bytes = dump.getBuffer();
		ByteBuffer size = ByteBuffer.allocate(8);
		// This slot rewrite goes straight to the file and bypasses write(), so it is not
		// quota-checked, not counted and does not move length.
		size.putLong(bytes.length).flip();
		try {
			file.write(size, HEADER_LENGTH - 8);
		} catch (IOException e) {
			throw new FileLayerException("Cannot write " + file.getFile(), e);
		}
		write(ByteBuffer.wrap(bytes), HEADER_LENGTH, quota);
	}

	private void write(ByteBuffer buffer, long position, QuotaTracker quota) throws FileLayerException {
		int count = buffer.remaining();
		quota.expectSize(count);
		try {
			file.write(buffer, position);
		} catch (IOException e) {
			throw new FileLayerException("Cannot write " + file.getFile(), e);
		}
		quota.addUsage(count);
		// This takes the max rather than a sum, so rewriting earlier bytes never grows the length:
		// a 28-byte header and then a 100-byte dump at offset 28 gives 128.
		length = Math.max(length, position + count);
	}

	public String getDescription() {
		return "MySQL dump of set " + setID + ", recovery point " + incrementalID + ", in " + file.getFile();
	}

	public long getLength() {
		return length;
	}

	public void close() throws FileLayerException {
		try {
			file.flush();
		} catch (IOException e) {
			throw new FileLayerException("Cannot write " + file.getFile(), e);
		}
	}
}
