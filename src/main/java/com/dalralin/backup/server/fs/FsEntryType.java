/*
 * Holds static helpers that turn mode bits into ls-style text and read the type bits through
 * LinuxFileType.
 */
package com.dalralin.backup.server.fs;

/**
 * Renders a file mode the way ls -l does (type letter and the nine permission letters).
 */
public class FsEntryType {
	private static final int[] TYPES = { 0x4000, 0xA000, 0x6000, 0x2000, 0x1000, 0xC000 };
	private static final char[] LETTERS = { 'd', 'l', 'b', 'c', 'p', 's' };
	private static final String PERMISSIONS = "rwxrwxrwx";

	public static String formatMode(int mode) {
		StringBuilder text = new StringBuilder(10);
		char type = '-';
		for (int i = 0; i < TYPES.length; i++) {
			// The mode is masked to its type bits and compared with each known type; a regular
			// file (0x8000) or an unknown type matches none and keeps '-'.
			if ((mode & 0xF000) == TYPES[i]) {
				type = LETTERS[i];
			}
		}
		text.append(type);
		for (int i = 0; i < 9; i++) {
			// Walks the bits from 0400 (owner read) down to 01 (others execute), so mode 0x41ED
			// gives drwxr-xr-x.
			text.append((mode & (0400 >> i)) != 0 ? PERMISSIONS.charAt(i) : '-');
		}
		return text.toString();
	}

	/** The file type bits of the status's mode (0x4000 directory, 0x8000 file, 0xA000 link, ...). */
	public static int typeOf(FileStat stat) {
		return LinuxFileType.getInodeType(stat);
	}

	public static int getEntryType(FileStat stat) {
		return typeOf(stat);
	}
}
