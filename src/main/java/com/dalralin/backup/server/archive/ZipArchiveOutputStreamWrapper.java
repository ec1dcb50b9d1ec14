/*
 * Writes only regular files and directories into a zip stream and skips every other inode type.
 * open wraps the destination and picks the compression level, so it must run before any write.
 * Each write builds an entry from the path, a modification time kept within the zip date range,
 * and the stat's size, then copies exactly that many bytes and closes the entry. close finishes
 * the zip, and getMIMEType returns a fixed type set when the class loads.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.fs.FileContent.ContentStream;
import com.dalralin.backup.server.fs.FileEntry;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.LinuxFileType;
import com.dalralin.util.ServerException;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class ZipArchiveOutputStreamWrapper implements FileArchiveOutputStreamWrapper {
	protected transient ZipOutputStream os = null;
	/**
	 * A null value means no level was chosen, and open then uses level 0.
	 */
	protected Integer zipCompressionLevel = null;
	/**
	 * This is not final: the static block at the end of the class assigns it.
	 */
	private static String ZIP_MIME_TYPE;

	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode("") };

	// strings are stored XOR-masked with a five-character key; a single character is masked once more
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x57;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 65;
				break;
			case 1:
				key = 123;
				break;
			case 2:
				key = 60;
				break;
			case 3:
				key = 16;
				break;
			default:
				key = 87;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public OutputStream open(OutputStream os) throws ServerException {
		this.os = new ZipOutputStream(os);
		if (zipCompressionLevel != null) {
			// DEFLATED is set as the stream default only in this branch, although write sets it
			// again on every entry.
			this.os.setMethod(ZipEntry.DEFLATED);
			this.os.setLevel(zipCompressionLevel);
		} else {
			this.os.setLevel(0); // deflated at level 0: a stored entry needs its CRC before its data
		}
		return this.os;
	}

	public Integer getZipCompressionLevel() {
		return zipCompressionLevel;
	}

	public void setZipCompressionLevel(Integer zipCompressionLevel) {
		this.zipCompressionLevel = zipCompressionLevel;
	}

	@Override
	public void write(String entryPath, FileStat fileStat, FileEntry fileEntry, ContentStream contentStream)
			throws ServerException {

		int inode = LinuxFileType.getInodeType(fileStat);

		// only regular files and directories are archived
		if (inode != 32768 && inode != 16384) {
			return;
		}

		if ((inode == 16384) && (!entryPath.endsWith(""))) {
			entryPath += "";
		}

		ZipEntry zipEntry = new ZipEntry(entryPath);

		long modTime = fileStat.getModTime() * 1000L;

		// The calendar uses the default time zone, so the year check below depends on where the
		// server runs.
		Calendar modTimeCal = Calendar.getInstance();

		// Adding 1999 ms rounds the time up to the next two-second step before the year is read. A
		// time that rounds into a year past the limit is therefore also caught.
		modTimeCal.setTimeInMillis(modTime + 1999L);

		// Field 1 is Calendar.YEAR. The year must fit 0 to 127 after 1980, so any year after 2107
		// is replaced by the current time. Earlier years are not adjusted here.
		int yearsAfter1980 = modTimeCal.get(1) - 1980;

		if (yearsAfter1980 > 127) {
			modTime = Calendar.getInstance().getTimeInMillis();
		}

		zipEntry.setTime(modTime);

		// The size is declared up front from the stat, and the copy below is held to that same
		// count.
		zipEntry.setSize(fileStat.getSize());

		// Every entry is deflated, including at level 0 when no compression level was set.
		zipEntry.setMethod(ZipEntry.DEFLATED);
		try {
			this.os.putNextEntry(zipEntry);
		} catch (IOException e) {
			throw new ServerException(STRINGS[4], e);
		}
		if (contentStream != null) {
			write(fileStat, contentStream);
		}
		try {
			this.os.closeEntry();
		} catch (IOException e) {
			throw new ServerException(STRINGS[5], e);
		}

	}

	/**
	 * Reads at most min(remaining, 4096) bytes per pass, so a 5000-byte file takes 4096 then 904.
	 * A stream that ends early stops the loop, and the mismatch is then reported with both counts.
	 */
	protected void write(FileStat fileStat, ContentStream contentStream) throws ServerException {

		long len = fileStat.getSize();
		long amount = 0;
		byte[] buffer = new byte[4096];

		while (len > 0) {
			int amount2write = 0;
			if (len < buffer.length) {
				amount2write = (int) len;
			} else {
				amount2write = buffer.length;
			}
			int read = 0;
			try {
				read = contentStream.read(buffer, 0, amount2write);
			} catch (IOException e) {
				throw new ServerException(STRINGS[3], e);
			}
			if (read < 0) {
				break;
			}

			try {
				this.os.write(buffer, 0, read);
			} catch (IOException e) {
				throw new ServerException(STRINGS[1], e);
			}
			amount += read;
			len -= read;
		}
		if (amount != fileStat.getSize()) {
			throw new ServerException(STRINGS[2] + amount + STRINGS[0] + fileStat.getSize() + "");
		}
	}

	@Override
	public void close() throws IOException {
		// This requires a prior open, because os is dereferenced without a null check.
		this.os.close();
	}

	@Override
	public String getMIMEType() {
		return ZIP_MIME_TYPE;
	}

	static {
		// Runs when the class loads, after STRINGS has been built, since static initializers run
		// in text order.
		ZIP_MIME_TYPE = decode("");
	}
}
