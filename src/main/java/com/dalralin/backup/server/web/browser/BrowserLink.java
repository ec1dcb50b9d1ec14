/*
 * Turns a file browser link into a colon-separated string and back. The four numbers come first,
 * and the device and path come last, URL-encoded in UTF-8 so that a colon inside them is escaped
 * and cannot split the string. parse accepts exactly six fields and turns every malformed input
 * into a WebException. parseId reduces a link to its directory key.
 */
package com.dalralin.backup.server.web.browser;

import com.dalralin.util.web.WebException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The link of a file in the file browser: its disk safe, recovery point and device, the file's place
 * in the file list (-1 for the root) and its inode number, which keys its directory (-1 for the root),
 * and a label of the recovery point.
 */
public class BrowserLink {
	private static final String SEPARATOR = ":";
	private static final String CHARSET = "UTF-8";

	private long setID = -1L;
	private String path = "";
	private String device = "";
	private long incrementalID = -1L;
	private long fileId = -1L;
	private long directoryKey = -1L;

	public void init(long setID, String path, String device, long incrementalID, long fileId, long directoryKey) {
		this.setID = setID;
		// Null text becomes empty, so toLinkString can always encode both fields.
		this.path = path == null ? "" : path;
		this.device = device == null ? "" : device;
		this.incrementalID = incrementalID;
		this.fileId = fileId;
		this.directoryKey = directoryKey;
	}

	public String toLinkString() {
		try {
			// Example: set 3, recovery point 7, root file and key, device /dev/sda1 and path x
			// give 3:7:-1:-1:%2Fdev%2Fsda1:x.
			return setID + SEPARATOR + incrementalID + SEPARATOR + fileId + SEPARATOR + directoryKey + SEPARATOR
					+ URLEncoder.encode(device, CHARSET) + SEPARATOR + URLEncoder.encode(path, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static BrowserLink parse(String link) throws WebException {
		// The limit of -1 keeps trailing empty fields, so a link with an empty path still splits
		// into six parts. A null link gives zero parts and is rejected.
		String[] parts = link == null ? new String[0] : link.split(SEPARATOR, -1);
		if (parts.length != 6) {
			throw new WebException("Not a browser link: " + link);
		}
		BrowserLink parsed = new BrowserLink();
		try {
			// Fields are read back in the order toLinkString wrote them, with the path taken from
			// the sixth and the device from the fifth.
			parsed.init(Long.parseLong(parts[0]), URLDecoder.decode(parts[5], CHARSET), URLDecoder.decode(parts[4], CHARSET),
					Long.parseLong(parts[1]), Long.parseLong(parts[2]), Long.parseLong(parts[3]));
		} catch (NumberFormatException e) {
			throw new WebException("Not a browser link: " + link, e);
		} catch (UnsupportedEncodingException e) {
			throw new WebException("Not a browser link: " + link, e);
		} catch (IllegalArgumentException e) {
			throw new WebException("Not a browser link: " + link, e);
		}
		return parsed;
	}

	/** The directory key of a link. */
	public static Long parseId(String link) {
		try {
			return Long.valueOf(parse(link).getDirectoryKey());
		} catch (WebException e) {
			// Rethrown unchecked so that callers which cannot declare WebException still get the
			// message and the cause.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public long getSetID() {
		return setID;
	}

	public String getDevice() {
		return device;
	}

	public long getIncrementalID() {
		return incrementalID;
	}

	public long getFileId() {
		return fileId;
	}

	public long getDirectoryKey() {
		return directoryKey;
	}
}
