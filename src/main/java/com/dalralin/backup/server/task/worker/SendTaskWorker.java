/*
 * Streams a task run's backup sources to an agent over an AgentSocket and waits for the agent to
 * confirm the transfer. doWork picks the target host, opens the socket, checks the agent's
 * protocol version and then calls runSession. runSession greets the agent, announces the source
 * count, calls sendSources and finally sends the remote path and reads the reply. sendSources
 * opens each source in turn and hands it to sendStream, which writes a header and then size-capped
 * chunks, compressing a chunk only when that makes it smaller. The socket and messenger fields are
 * shared by these methods and are live only inside doWork.
 */
package com.dalralin.backup.server.task.worker;

import com.jcraft.jzlib.ZStream;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.net.AgentMessage;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Configure the target with setTarget or the setters before doWork; with the defaults the worker
 * sends to the run's own host.
 */
public class SendTaskWorker extends TaskWorker {
	
	public static final int STATE_IDLE = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_DONE = 2;
	
	protected int taskType;
	/**
	 * Elements are cast to BackupSources.Source when sent; never null after construction, since a
	 * null list is replaced by an empty Vector.
	 */
	protected List sources;
	protected String remotePath;
	protected String label;
	protected long offset;
	protected AgentSocket socket;
	protected AgentMessage messenger;
	protected Host host;
	protected Incremental incremental;	
	protected boolean localOnly;
	protected UUID hostUuid;
	protected String hostName;
	protected Host targetHost;
	/**
	 * True only when the target was built from hostName rather than loaded; passed on to
	 * AgentSocket.
	 */
	protected boolean hostCreated;	
	protected boolean compressed;
	protected String remoteHost;
	protected String remoteVersion;
	/**
	 * Size of both the read buffer and the compression buffer in sendStream; a change applies from
	 * the next sendStream call.
	 */
	protected int bufferSize = 65536;
	/**
	 * Optional lower bound on the agent's protocol version; null leaves only the fixed 65545
	 * floor.
	 */
	protected Long minVersion;

	protected static Logger log;

	public SendTaskWorker(TaskSignal signal, TaskRun run, String remotePath, int taskType, List sources) {
		this(signal, run, remotePath, taskType, sources, null);
	}
	
	public SendTaskWorker(TaskSignal signal, TaskRun run, String remotePath, int taskType, List sources, Long minVersion) {
		super(signal, run);
		this.remotePath = remotePath;
		this.taskType = taskType;
		this.sources = sources;
		// Defaults to the run's own host until setLocalOnly(false) or setTarget says otherwise.
		this.localOnly = true;
		this.hostCreated = false;
		this.minVersion = minVersion;

		if (sources == null) {			
			this.sources = new Vector();
		}
	}

	@Override
	public void doWork() throws ServerException {
		host = taskRun.getHost();
		if (localOnly) {
			targetHost = host;
		} else {
			// For a remote target a known UUID is looked up through the host peer client;
			// otherwise a name alone yields a new Host built with a null key, -1 and a Quota of
			// -1, flagged as created, and with neither the run fails.
			if (hostUuid == null) {
				if (hostName != null) {
					targetHost = new Host(null, hostName, -1, new Quota(-1L));
					hostCreated = true;
				} else {
					throw new ServerException(strings[1]);
				}
			} else {
				try {
					targetHost = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(hostUuid);
				} catch (OMException e) {
					throw new ServerException(strings[2] + hostUuid + strings[6], e);
				} catch (OMNotFoundException e) {
					throw new ServerException(strings[5] + hostUuid + strings[3], e);
				}
			}
		}

		try {
			socket = new AgentSocket(taskRun.getTask(), targetHost, true, hostCreated);
		} catch (CryptoException e) {
			throw new ServerException(e);
		}

		// Agents below protocol 65545 are logged and disconnected without an exception; the
		// minVersion check only applies to agents past that floor.
		if (socket.getProtocolVersion() < 65545L) {
			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[0]));
			if (socket != null) {
				socket.disconnect();
				socket = null;
			}
		} else if (minVersion != null && socket.getProtocolVersion() < minVersion) {
			throw new ServerException(strings[4]);
		} else {
			messenger = new AgentMessage(socket);

			try {
				runSession();
			} catch (ServerException e) {
				// If the channel is still open, a fixed command word is sent before rethrowing;
				// any error writing it is dropped so the original exception is the one thrown.
				if (socket != null && socket.getChannel() != null && socket.getChannel().isOpen()) {
					try {
						messenger.writeInt(3790074353L);
						messenger.flush();
					} catch (ServerException e1) {
					}
				}
				
				throw e;
			} finally {
				// Runs on success and failure alike, so the socket is disconnected and cleared
				// once runSession returns or throws.
				if (socket != null) {
					socket.disconnect();
					socket = null;
				}
			}
		}
	}

	protected void runSession() throws ServerException {
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[8]));

		// Each outgoing message is built between reset and flush; the greeting must be answered
		// before anything else is sent.
		messenger.reset();
		messenger.writeInt(3790074350L);
		messenger.flush();

		try {
			messenger.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}

		// The reply must start with the matching word, followed by the agent's host name and
		// version strings in that order.
		messenger.expectInt(3790074351L);
		remoteHost = messenger.readString();
		remoteVersion = messenger.readString();

		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[7] + remoteVersion + ""));

		messenger.reset();
		messenger.writeInt(3790074352L);
		// The count is sent even when zero; sendSources then sends one stream per source, matching
		// this count.
		messenger.writeInt(sources.size());
		messenger.flush();

		if (sources.size() > 0) {
			sendSources();
		}
		
		socket.resetProgress();

		messenger.reset();
		messenger.writeString(remotePath);
		messenger.flush();

		try {
			messenger.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}

		// Only 3790071284 counts as success; 3790071283 and any other word each fail the run with
		// their own message.
		long command = messenger.readInt();
		if (command != 3790071284L) {
			if (command == 3790071283L) {
				throw new ServerException(strings[9]);
			} else {
				throw new ServerException(strings[10]);
			}
		}
	}

	protected void sendSources() throws ServerException {	
		InputStream in = null;
		double total = 0;
		double totalBytes = 0;
		double bytesSent = 0;
		// total, bytesSent and progress all stay 0, so every sendStream call gets zero as its max,
		// base and bytes written.
		double progress = 0 * total;
		
		if (socket.supportsVersion(65547L)) {
			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[15]));
		}		
		
		BackupSources.Source source;
		Iterator iter = sources.iterator();
		while (iter.hasNext()) {
			source = (BackupSources.Source)iter.next();
			try {
				in = source.openStream();
				// A source that yields no stream fails the whole run, and the remaining sources
				// are not sent.
				if (in == null) {
					throw new ServerException(strings[14]);
				}
				// Every source is sent with compression allowed; the stream is closed in finally
				// even when sending throws, and a failure to close is only logged.
				sendStream(source.getPath(), source.getSize(), in, total, progress, bytesSent, true);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					in = null;
				} catch (Throwable t) {
					log.error(strings[16], t);
				}
			}
		}
	}
	
	protected void sendStream(String remoteFilename, long rawSize, InputStream in, double max, double base, double bytesWritten, boolean compress) throws ServerException {
		double progress = 0;
		int bytesRead = 0;
		long totalBytesSent = 0;
		int lastProgress = 0;
		long deflatedSize = 0;
		byte[] data = new byte[bufferSize];
		byte[] data2 = new byte[bufferSize];
		int dataLength = 0;
		byte[] sendData = null;
		
		try {
			messenger.reset();
			messenger.writeString(remoteFilename);
			// Agents above protocol 65551 get the size as a long; older ones get writeInt.
			if (socket.getProtocolVersion() > 65551L) {
				messenger.writeLong(rawSize);
			} else {
				messenger.writeInt(rawSize);
			}
			messenger.flush();

			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[22] + remoteFilename + strings[20] + Quota.getFriendlyDiskString(rawSize) + ""));

			totalBytesSent = 0;
			while ((bytesRead = in.read(data)) >= 0) {
				totalBytesSent += bytesRead;
				// bytes of this read that fall within the announced size
				int chunkLength = bytesRead;
				// Bytes read past rawSize are dropped: with rawSize 100000 and 65536-byte reads,
				// the second read brings the total to 131072, so only 34464 of it is sent; later
				// reads give a negative length and are skipped while the stream is still drained
				// to its end.
				if (totalBytesSent > rawSize) {
					chunkLength -= (int)(totalBytesSent - rawSize);
				}
		
				if (chunkLength > 0) {
					sendData = data;
					dataLength = chunkLength;
					boolean compw = false;
					
					// Compression is tried only when the agent supports 65547 and the caller
					// allows it; the compressed bytes replace the chunk only if smaller, e.g.
					// 65536 raw bytes deflating to 20000 go out as 20000, and a compression error
					// is just logged and the raw chunk sent.
					if (socket.supportsVersion(65547L) && compress) {						
						try {
							deflatedSize = inflateChunk(data2, data, chunkLength);
							
							if (deflatedSize > 0L && deflatedSize < chunkLength) {
								sendData = data2;
								dataLength = (int)deflatedSize;
								compw = true;
							}
						} catch (ServerException e) {
							log.warn(strings[18]);
						}						
					}
					
					messenger.reset();
					// Each chunk frame is the sent length, then for 65547+ agents the compressed
					// flag and the raw length, then the bytes.
					messenger.writeInt(dataLength);
					
					if (socket.supportsVersion(65547L)) {
						messenger.writeBoolean(compw);
						messenger.writeInt(chunkLength);
					}
					
					messenger.writeBytes(sendData, 0, dataLength);					
					messenger.flush();
				
					progress = (int)(totalBytesSent / rawSize) * max;
					
					int pint = (int)Math.round(base + progress);
					// Progress is pushed only when it moves more than 5 points past the last
					// report, which limits updates.
					if (lastProgress + 5 < pint) {
						lastProgress = pint;
						taskRun.updateProgress((int)Math.round(base + progress));
					}
				}				
			}

			// Only agents at 65547 or above get the -1 length that ends the chunk sequence.
			if (socket.supportsVersion(65547L)) {
				messenger.reset();
				messenger.writeInt(-1);
				messenger.flush();
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException since it is a subclass; both wrap
			// the error with the file name.
			throw new ServerException(strings[17] + remoteFilename + strings[19], e);
		} catch (IOException e) {
			throw new ServerException(strings[21] + remoteFilename + strings[19], e);
		}
	}
	
	/**
	 * Compresses inputLen bytes in one pass with a fresh ZStream at level 1 and Z_FINISH,
	 * returning total_out. Stream end is the only success; Z_OK means output filled before the
	 * input was done and throws, so sendStream falls back to the raw chunk; any other code returns
	 * -1, which the caller treats as no gain.
	 */
	private long inflateChunk(byte[] output, byte[] input, int inputLen) throws ServerException {
		ZStream zstream = new ZStream();
	    int err = 0;
	    zstream.next_in = input;
	    zstream.avail_in = inputLen;

	    zstream.next_out = output;
	    zstream.avail_out = output.length;

	    err = zstream.deflateInit(1);
	    if (err != 0) {
	    	throw new ServerException(strings[12]);
	    }
	    err = zstream.deflate(4);
	    if (err == 1) {
	    	// OK
	    } else if (err == 0) {
	    	throw new ServerException(strings[11]);
	    } else {
	    	return -1;
	    }
	    err = zstream.deflateEnd();
	    if (err != 0) {
	    	throw new ServerException(strings[13]);
	    }
	    return zstream.total_out;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public UUID getHostUuid() {
		return hostUuid;
	}

	public void setHostUuid(UUID hostUuid) {
		this.hostUuid = hostUuid;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public boolean isLocalOnly() {
		return localOnly;
	}

	public void setLocalOnly(boolean localOnly) {
		this.localOnly = localOnly;
	}
	
	/**
	 * Sets all three target fields at once; with localOnly true doWork ignores the UUID and name.
	 */
	public void setTarget(boolean localOnly, UUID remoteHostUuid, String remoteHost) {
		setLocalOnly(localOnly);
		setHostUuid(remoteHostUuid);
		setHostName(remoteHost);
	}
	
	/**
	 * Built with the same mask and decode steps as the strings table.
	 */
	public static final String LINUX_REBOOT_CMD = decode(mask(""));
	public static final String LINUX_MKSWAP_CMD = decode(mask(""));
	protected static final String defaultTempDir;
	public static final String tempDir;	
	protected static final String defaultUserDir;
	public static final String userDir;
	/**
	 * Messages looked up by index in doWork and the send methods; filled in the static block
	 * below.
	 */
	private static final String[] strings;

	// Strings are kept masked and decoded once when the class loads.
	static {
		defaultUserDir = decode(mask(""));
		defaultTempDir = decode(mask(""));
		strings = new String[] {
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")),
				decode(mask("")) };
		// The logger is set in the same block, so it exists before any instance method logs.
		log = Logger.getLogger(SendTaskWorker.class.getName());
		// System properties override the defaults for the temp and user directories; those
		// defaults are assigned earlier in this block so they are ready here.
		tempDir = System.getProperty(decode(mask("")), defaultTempDir);
		userDir = System.getProperty(decode(mask("")), defaultUserDir);
	}

	private static char[] mask(String s) {
		// Only a one-character string is changed, XORed with 0x27; any other string comes back as
		// a plain char array.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x27;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		// XORs each char in place with a key that cycles every five positions, so index 7 uses 7 %
		// 5 = 2 and key 127, then interns the result; a one-character string thus gets 0x27 from
		// mask and then 83 here.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 83;
				break;
			case 1:
				key = 117;
				break;
			case 2:
				key = 127;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 39;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
