package com.dalralin.util.key;

import org.apache.commons.codec.binary.Base64;

/**
 * Writes licence request and key data as text that can be mailed or pasted.
 */
public class KeyEncoder {
	public static String encode(byte[] data) {
		// The true flag splits the Base64 text into lines of 76 characters, each ending in CRLF.
		return new String(Base64.encodeBase64(data, true));
	}
}
