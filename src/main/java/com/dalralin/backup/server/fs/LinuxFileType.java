/*
 * Holds only statics, and the private constructor prevents instances. getInodeType keeps the top
 * four bits of the 16-bit mode, so 0x81A4 gives 0x8000.
 */
package com.dalralin.backup.server.fs;

/**
 * The Linux file types of a mode (S_IFMT bits): 0xA000 link, 0x8000 file, 0x6000 block device,
 * 0x4000 directory, 0x2000 character device, 0x1000 fifo.
 */
public class LinuxFileType {
	public static final int S_IFMT = 0xF000;

	private LinuxFileType() {
	}

	public static int getInodeType(FileStat stat) {
		return stat.getMode() & S_IFMT;
	}
}
