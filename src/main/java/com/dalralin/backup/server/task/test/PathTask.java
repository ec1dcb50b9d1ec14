/*
 * Prints every entry of a list file. run opens the list read-only, seeks an InodeReader past the
 * header and builds one Entry after another until the reader's offset reaches the file length.
 * Each Entry reads its magic number and a type byte, maps that byte to a type value and lets
 * ListFile.readListFile take the rest. The loop depends on each Entry moving the reader on to the
 * next entry.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.InodeReader;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;

/**
 * Walks the entries of a file list, from the first entry after the list's header to the end of the
 * file, and prints each one with its path.
 */
public class PathTask extends TestTask {
	/** The entries of a file list start after its 28-byte header. */
	private static final long FIRST_ENTRY_OFFSET = 28L;

	private final File list;

	public PathTask(File dir, String name) {
		this.list = new File(dir, name);
	}

	@Override
	public void run() throws ServerException {
		BackingFile input = openFile(list, false);
		try {
			InodeReader reader = new InodeReader(input, IO_BUFFER_SIZE);
			reader.seek(FIRST_ENTRY_OFFSET);
			while (reader.getOffset() < input.length()) {
				// The prefix is the list's own file name plus a slash, so a list named x prints
				// its paths under x/.
				System.out.println(new Entry(reader).toStringWithFullPath(list.getName() + "/"));
			}
		} catch (IOException e) {
			throw new FileLayerException("Cannot read " + list, e);
		} finally {
			close(input);
		}
	}

	/** One entry of the list, read at the reader's offset. */
	private static class Entry extends ListFile {
		/**
		 * Indexed by the entry's type byte. A -1 slot marks a byte with no mapped value.
		 */
		private static final int[] TYPES = { 32768, 16384, 40960, -1, 24576, -1, -1, -1, 8192 };

		Entry(InodeReader reader) throws FileLayerException {
			// The start offset is taken before anything is read, so readListFile and the error
			// message both get the position of the entry itself.
			long offset = reader.getOffset();
			try {
				checkMagicNumber(reader.readUnsignedShort());
				int fileType = reader.readUnsignedByte();
				// Bytes 0 to 8 go through TYPES, 16 and 32 have their own values, and every other
				// byte gives -1. For example, 4 maps to 24576, 16 maps to 4096, and both 3 and 40
				// map to -1.
				int type = fileType < TYPES.length ? TYPES[fileType] : (fileType == 16 ? 4096 : fileType == 32 ? 49152 : -1);
				readListFile(reader, offset, type);
			} catch (UtilException e) {
				// The reader's UtilException is rewrapped with the entry's offset, so the message
				// shows where in the list reading failed.
				throw new FileLayerException("Cannot read the list entry at " + offset, e);
			}
		}
	}
}
