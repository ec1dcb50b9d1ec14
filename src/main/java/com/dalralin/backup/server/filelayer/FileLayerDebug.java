/*
 * Logs a byte array as lowercase two-digit hex, at most maxLines lines of 16, only when debug
 * logging is on; null data logs nothing.
 */
package com.dalralin.backup.server.filelayer;

import org.apache.log4j.Logger;

/**
 * Writes bytes of the storage layers to a debug log in hex, 16 a line.
 */
public class FileLayerDebug {
	public static void dump(byte[] data, Logger log, int maxLines) {
		if (data == null || !log.isDebugEnabled()) {
			return;
		}
		for (int line = 0; line < maxLines && line * 16 < data.length; line++) {
			StringBuffer text = new StringBuffer();
			for (int i = line * 16; i < Math.min(data.length, line * 16 + 16); i++) {
				// The OR with 0x100 keeps a leading zero: 0x0a becomes 10a, and substring(1)
				// leaves 0a.
				text.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1)).append(' ');
			}
			log.debug(text.toString());
		}
	}
}
