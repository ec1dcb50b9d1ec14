/*
 * Writes file-system entries into a tar stream, optionally gzip-compressed. open must be called
 * first, because every write uses the tar stream it creates. Each write maps the entry's inode
 * type to a tar link flag and fills a header from the stat: owner, mode, modification time and,
 * for regular files, size. It then copies the content and closes the entry. Types with no flag are
 * skipped silently. close ends the whole stream chain, and getMIMEType chooses between two types
 * by the compression flag.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.fs.FileContent.ContentStream;
import com.dalralin.backup.server.fs.FileEntry;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsNamedRecord;
import com.dalralin.backup.server.fs.LinuxFileType;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;

public class TarArchiveOutputStream implements FileArchiveOutputStreamWrapper {
	/**
	 * Stays null until open runs, and is replaced on each later open call.
	 */
	protected transient TarOutputStream os = null;
	/**
	 * Decides both whether gzip is layered under the tar stream and which MIME type is reported.
	 */
	protected Boolean tarUseCompression = Boolean.FALSE;

	private static final String UNCOMPRESSED_MIME_TYPE = decode("");
	private static final String COMPRESSED_MIME_TYPE = decode("");

	/**
	 * Error texts, indexed by the step that failed: header, entry close, open, and three for the
	 * content copy.
	 */
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode("") };

	// strings are stored XOR-masked with a five-character key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 98;
				break;
			case 1:
				key = 107;
				break;
			case 2:
				key = 119;
				break;
			case 3:
				key = 40;
				break;
			default:
				key = 80;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Returns null for any inode type outside the six listed, and write then skips that entry
	 * entirely.
	 */
	protected Byte getLinkFlagForInodeType(int inodeType) {
		Byte linkFlag = null;
		switch (inodeType) {
		case 40960: // symbolic link
			linkFlag = TarEntry.LF_SYMLINK;
			break;
		case 32768: // regular file
			linkFlag = TarEntry.LF_NORMAL;
			break;
		case 24576: // block device
			linkFlag = TarEntry.LF_BLK;
			break;
		case 16384: // directory
			linkFlag = TarEntry.LF_DIR;
			break;
		case 8192: // character device
			linkFlag = TarEntry.LF_CHR;
			break;
		case 4096: // fifo
			linkFlag = TarEntry.LF_FIFO;
			break;
		}
		return linkFlag;
	}

	@Override
	public OutputStream open(OutputStream os) throws ServerException {
		try {
			// The tar stream writes into the GZIPOutputStream, which writes to the destination, so
			// closing the tar stream closes the whole chain. The gzip constructor writes its
			// header at once, which is why IOException can occur here.
			this.os = new TarOutputStream(tarUseCompression ? new GZIPOutputStream(os) : os);
			// GNU long-name mode stores paths longer than the header's name field in extra entries
			// instead of rejecting them.
			this.os.setLongFileMode(TarOutputStream.LONGFILE_GNU);
		} catch (IOException e) {
			throw new ServerException(STRINGS[2], e);
		}
		return this.os;
	}

	@Override
	public void write(final String entryPath, final FileStat fileStat, FileEntry fileEntry,
			ContentStream contentStream) throws ServerException {
		int type = LinuxFileType.getInodeType(fileStat);
		// Owner IDs are narrowed from long to int, so values above Integer.MAX_VALUE wrap around.
		Integer gid = Long.valueOf(fileStat.getGid()).intValue();
		Integer uid = Long.valueOf(fileStat.getUid()).intValue();
		Byte linkFlag = getLinkFlagForInodeType(type);
		if (linkFlag == null) {
			return;
		}
		TarEntry tarEntry = null;
		// For a symlink both the name and the link name come from the record's name; the later
		// setName replaces only the entry name, so the link target stays the record's name.
		if (type == 40960) {
			tarEntry = new TarEntry(FsNamedRecord.class.cast(fileEntry).getName(), linkFlag.byteValue());
			tarEntry.setLinkName(FsNamedRecord.class.cast(fileEntry).getName());
		} else {
			tarEntry = new TarEntry(entryPath, linkFlag.byteValue());
		}
		tarEntry.setUserId(uid.intValue());
		tarEntry.setGroupId(gid.intValue());

		// The stat time is in seconds and TarEntry wants milliseconds, so a stat value of
		// 1700000000 becomes 1700000000000.
		long modTime = fileStat.getModTime() * 1000L;
		tarEntry.setModTime(modTime);
		tarEntry.setName(entryPath);
		tarEntry.setMode(fileStat.getMode());
		// Only regular files carry a size in the header; other types keep the entry's default and
		// expect no data.
		if (type == 32768) {
			tarEntry.setSize(fileStat.getSize());
		}
		try {
			os.putNextEntry(tarEntry);
		} catch (IOException e) {
			throw new ServerException(STRINGS[0], e);
		}
		if (contentStream != null) {
			write(fileStat, contentStream);
		}
		try {
			os.closeEntry();
		} catch (IOException e) {
			throw new ServerException(STRINGS[1], e);
		}
	}

	/**
	 * Copies exactly the stat's size from the content stream in reads of at most 4096 bytes, so a
	 * 10000-byte file is read as 4096, 4096 and 1808. If the stream ends early the loop stops, and
	 * the size check below throws. The check reports both the copied and the expected counts.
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
				throw new ServerException(STRINGS[4], e);
			}
			if (read < 0) {
				break;
			}

			try {
				os.write(buffer, 0, read);
			} catch (IOException e) {
				throw new ServerException(STRINGS[5], e);
			}
			amount += read;
			len -= read;
		}
		if (amount != fileStat.getSize()) {
			throw new ServerException(STRINGS[6] + amount + STRINGS[3] + fileStat.getSize() + "");
		}
	}

	@Override
	public void close() throws IOException {
		// The null check lets close succeed even when open was never called.
		if (os != null) {
			os.close();
		}
	}

	@Override
	public String getMIMEType() {
		return this.tarUseCompression ? COMPRESSED_MIME_TYPE : UNCOMPRESSED_MIME_TYPE;
	}
}
