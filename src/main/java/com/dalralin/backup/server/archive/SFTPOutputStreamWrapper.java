/*
 * Opens a writable remote file over SFTP so that an archive can be streamed straight to a server.
 * The caller sets the connection fields and the source date before calling open. open builds the
 * file name from the archive-name template and that date, then connects a password-authenticated
 * SSH session and opens a channel on it. It returns a stream onto the remote file, and that stream
 * owns the session: closing it disconnects the session, and a failure inside open disconnects the
 * session before the exception propagates.
 */
package com.dalralin.backup.server.archive;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.util.ServerException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class SFTPOutputStreamWrapper implements DestinationOutputStreamWrapper {
	protected String sftpArchiveName;
	protected String sftpRemoteHost;
	protected Integer sftpRemotePort;
	protected String sftpUsername;
	protected String sftpPassword;
	protected String sftpRemotePath;
	/**
	 * Stays null until setSourceDate is called, and is handed to the filename template as it is.
	 */
	protected Date sourceDate = null;

	/**
	 * Holds a session config key and value, a channel type and an error message, all built once
	 * when the class loads.
	 */
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode("") };

	// strings are stored XOR-masked with a five-character key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 71;
				break;
			case 1:
				key = 2;
				break;
			case 2:
				key = 124;
				break;
			case 3:
				key = 10;
				break;
			default:
				key = 55;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public String getSftpArchiveName() {
		return sftpArchiveName;
	}

	public void setSftpArchiveName(String sftpArchiveName) {
		this.sftpArchiveName = sftpArchiveName;
	}

	public String getSftpRemoteHost() {
		return sftpRemoteHost;
	}

	public void setSftpRemoteHost(String sftpRemoteHost) {
		this.sftpRemoteHost = sftpRemoteHost;
	}

	public Integer getSftpRemotePort() {
		return sftpRemotePort;
	}

	public void setSftpRemotePort(Integer sftpRemotePort) {
		this.sftpRemotePort = sftpRemotePort;
	}

	public String getSftpUsername() {
		return sftpUsername;
	}

	public void setSftpUsername(String sftpUsername) {
		this.sftpUsername = sftpUsername;
	}

	public String getSftpPassword() {
		return sftpPassword;
	}

	public void setSftpPassword(String sftpPassword) {
		this.sftpPassword = sftpPassword;
	}

	public String getSftpRemotePath() {
		return sftpRemotePath;
	}

	public void setSftpRemotePath(String sftpRemotePath) {
		this.sftpRemotePath = sftpRemotePath;
	}

	@Override
	public void setSourceDate(Date sourceDate) {
		this.sourceDate = sourceDate;
	}

	@Override
	public OutputStream open() throws ServerException {
		JSch sshUtil = new JSch();
		Session session = null;
		Channel channel = null;
		ChannelSftp channelSftp = null;
		OutputStream os = null;
		// The name is formatted before any connection is made, so the template is applied even
		// when the connection later fails.
		String filename = FilenameTemplateUtil.format(sftpArchiveName, sourceDate);
		try {
			// An unset port makes intValue throw NullPointerException, which neither catch clause
			// handles, but the finally block still runs.
			session = sshUtil.getSession(sftpUsername, sftpRemoteHost, sftpRemotePort.intValue());
			session.setPassword(sftpPassword);
			// STRINGS[3] is the config key and STRINGS[0] its value; both are set before connect
			// so that they apply to the handshake.
			session.setConfig(STRINGS[3], STRINGS[0]);
			session.connect();
			channel = session.openChannel(STRINGS[1]);
			channel.connect();
			// Class.cast throws ClassCastException if the opened channel is not a ChannelSftp.
			channelSftp = ChannelSftp.class.cast(channel);
			// This is an effectively final copy, so the anonymous stream below can capture the
			// session.
			final Session connected = session;
			// closing the archive's stream also ends the SSH session that carries it
			os = new FilterOutputStream(channelSftp.put(sftpRemotePath + "" + filename)) {
				// Forwards the whole block in one call, because FilterOutputStream's inherited
				// version writes byte by byte.
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				// The finally block ends the SSH session even when closing the remote file throws,
				// so the connection is never left open by close.
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						connected.disconnect();
					}
				}
			};
		} catch (JSchException e) {
			// Both JSch failure kinds are wrapped with the same message.
			throw new ServerException(STRINGS[2], e);
		} catch (SftpException e) {
			throw new ServerException(STRINGS[2], e);
		} finally {
			// os is non-null only once the wrapping stream has been built. On success the session
			// stays open for the caller, and on any exception, checked or not, it is disconnected
			// here.
			if (os == null && session != null) {
				session.disconnect();
			}
		}
		return os;
	}

}
