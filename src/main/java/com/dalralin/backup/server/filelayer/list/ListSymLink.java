/*
 * Stores a link's target after the ListFile fields as a length-prefixed byte string in the name
 * charset. copyFromInode picks the prefix width, and read and write both follow that width.
 */
package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.backup.server.filelayer.io.InodeReader;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsInode;
import com.dalralin.util.UtilException;

import java.io.UnsupportedEncodingException;

/**
 * A symbolic link of a file list: the fields of a ListFile, then the length of the target (2 or 4 bytes,
 * as the validation flags say) and the target in the charset of the names.
 */
public class ListSymLink extends ListFile {
	private String target;

	public void copyFromInode(String filename, FileStat fStat, FsInode inode, String target) {
		copyFromInode(40960, filename, fStat, inode);
		this.target = target;
		this.symLinkDestLengthBytes = target.length() > 0xFFFF ? LONG_SYM_LINK_DEST_LENGTH_BYTES
				: DEFAULT_SYM_LINK_DEST_LENGTH_BYTES;
	}

	protected static ListSymLink read(InodeReader ir, long readFromOffset) throws FileLayerException {
		ListSymLink link = new ListSymLink();
		link.readListFile(ir, readFromOffset, 40960);
		try {
			// The same flag that write checks decides whether 4 or 2 bytes of length are read
			// here.
			long length = link.symLinkDestLengthBytes == LONG_SYM_LINK_DEST_LENGTH_BYTES ? ir.readUnsignedInt()
					: ir.readUnsignedShort();
			// The length is a byte count, so readString reads exactly that many bytes and only
			// then decodes them.
			link.target = ir.readString((int) length, nameCharset());
		} catch (UtilException e) {
			throw new FileLayerException("Cannot read the target of link " + link.getName(), e);
		} catch (UnsupportedEncodingException e) {
			throw new FileLayerException("Cannot read the target of link " + link.getName(), e);
		}
		return link;
	}

	@Override
	protected long write(BufferedFileWriter buff) throws FileLayerException {
		long offset = super.write(buff);
		try {
			// Encoded once so that the length prefix and the bytes written always agree.
			byte[] bytes = target.getBytes(nameCharset());
			if (symLinkDestLengthBytes == LONG_SYM_LINK_DEST_LENGTH_BYTES) {
				buff.writeUnsignedInt(bytes.length);
			} else {
				buff.writeUnsignedShort(bytes.length);
			}
			buff.write(bytes, 0, bytes.length);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write the target of link " + getName(), e);
		} catch (UnsupportedEncodingException e) {
			throw new FileLayerException("Cannot write the target of link " + getName(), e);
		}
		return offset;
	}
}
