/*
 * Lists the four archive destinations, each pairing a display text, the class that opens its
 * output stream and the input options a user fills in. Each option's parameter name ties it to a
 * field of that class, so renaming a field in a stream class needs the same change here. The
 * options are kept in the order written, which is the order getInputOptions returns.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.web.option.IntegerUIInputOption;
import com.dalralin.backup.server.web.option.UIInputOption;

import java.util.Arrays;
import java.util.List;

/**
 * Where an archive is written. The parameter name of each input option is the name of the field it sets in the
 * destination's output stream class.
 */
public enum DestinationType {
	LOCAL("Local file system", LocalFSOutputStreamWrapper.class, new UIInputOption("localArchivePath", "Directory"),
			new UIInputOption("localArchiveName", "File name")),
	FTP("FTP server", FTPOutputStreamWrapper.class, new UIInputOption("ftpRemoteHost", "Host"),
			new IntegerUIInputOption("ftpRemotePort", "Port", 1, 65535, true), new UIInputOption("ftpUsername", "User name"),
			new UIInputOption("ftpPassword", "Password"), new UIInputOption("ftpRemotePath", "Directory"),
			new UIInputOption("ftpArchiveName", "File name")),
	SFTP("SFTP server", SFTPOutputStreamWrapper.class, new UIInputOption("sftpRemoteHost", "Host"),
			new IntegerUIInputOption("sftpRemotePort", "Port", 1, 65535, true), new UIInputOption("sftpUsername", "User name"),
			new UIInputOption("sftpPassword", "Password"), new UIInputOption("sftpRemotePath", "Directory"),
			new UIInputOption("sftpArchiveName", "File name")),
	/**
	 * Unlike FTP and SFTP, the CIFS port option passes false as its last argument, and so do the
	 * domain and share options; every other option uses the two-argument form.
	 */
	CIFS("Windows share (CIFS)", CIFSDestinationOutputStreamWrapper.class, new UIInputOption("cifsRemoteHost", "Host"),
			new IntegerUIInputOption("cifsRemotePort", "Port", 1, 65535, false), new UIInputOption("cifsDomain", "Domain", false),
			new UIInputOption("cifsUsername", "User name"), new UIInputOption("cifsPassword", "Password"),
			new UIInputOption("cifsShareName", "Share", false), new UIInputOption("cifsRemotePath", "Directory"),
			new UIInputOption("cifsArchiveName", "File name"));

	public static int count = 0;

	private final String description;
	private final Class outputStreamClass;
	private final List inputOptions;

	DestinationType(String description, Class outputStreamClass, UIInputOption... inputOptions) {
		this.description = description;
		this.outputStreamClass = outputStreamClass;
		// Arrays.asList wraps the varargs array in a fixed-size list, so add or remove on what
		// getInputOptions returns throws UnsupportedOperationException.
		this.inputOptions = Arrays.asList(inputOptions);
	}

	public String getDescription() {
		return description;
	}

	public Class getOutputStreamClass() {
		return outputStreamClass;
	}

	public List getInputOptions() {
		return inputOptions;
	}
}
