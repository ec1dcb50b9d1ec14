/*
 * Connects to a backup agent on a host, runs a handshake, and then carries framed, optionally
 * encrypted traffic over the same socket. The constructor resolves the port and timeout, opens a
 * non-blocking channel and calls negotiate. Negotiate starts a ConnectionWatchdog, agrees the
 * protocol version and mode, and swaps public keys. It then takes a session key from the agent
 * and, unless key exchange was requested, checks the agent against the host's configured key
 * before building the ciphers. After that, callers use readCommand/expectCommand and the typed
 * read/write methods. Those methods route every transfer through readBuffer or writeBuffer, which
 * deactivate the watchdog during I/O and reset its idle time when bytes move. Each call reuses the
 * same int, long and data buffers, so the next read overwrites what the last one left there.
 */
package com.dalralin.backup.server.net;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.backup.server.web.screens.ScreenCounters.ScreenCounter;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeyUtil;
import com.dalralin.util.crypto.KeyBlock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class AgentSocket
{
	private static Logger log = Logger.getLogger(AgentSocket.class.getName());

	/**
	 * Upper bound for any length-prefixed payload that readSizedBuffer accepts (262144 bytes), and
	 * the size of the shared data and crypto buffers.
	 */
	public static final int LARGE_BUFFER_SIZE = 256 * 1024;
	/**
	 * readByteArray collects payloads in pieces of at most 65536 bytes, and readBuffer lets each
	 * channel read take at most this many bytes.
	 */
	public static final int CHUNK_SIZE = 64 * 1024;
	public static final int READ_CHUNK_SIZE = CHUNK_SIZE;
	public static final int BLOCK_SIZE = 128;

	public static final long PROTO_FALSE = 0L;
	public static final long PROTO_TRUE = 1L;

	protected Host host;
	protected int retries;
	protected String hostName;
	protected int remotePort;
	protected int timeoutMillis;
	protected SocketChannel channel;
	protected Selector selector;

	/**
	 * Becomes true only near the end of a successful negotiate; ensureSecured checks it before any
	 * MAC exchange.
	 */
	protected boolean secured;
	/**
	 * Set when the agent offers key exchange and the caller allowed anonymous or verify-only mode;
	 * negotiate then sends the server key first and skips the configured-key check.
	 */
	protected boolean keyExchangeRequired;
	/**
	 * Key block taken from the agent during negotiate; both ciphers are built from it, and its
	 * size pads the output buffer in sendMac.
	 */
	protected KeyBlock sessionKey;
	protected KeyBlock localKeyBlock;
	protected KeyBlock remoteKeyBlock;
	protected PublicKey remotePublicKey;
	protected KeyPair keyPair;
	protected String remotePublicKeyPem;
	protected boolean verified;

	protected Cipher encryptCipher;
	protected Cipher decryptCipher;
	protected MessageDigest digest;
	protected long protocolVersion;

	protected byte[] shortBytes;
	protected ByteBuffer shortBuffer;
	protected byte[] intBytes;
	protected ByteBuffer intBuffer;
	protected byte[] longBytes;
	protected ByteBuffer longBuffer;

	/**
	 * Receives raw ciphertext in receiveVerified before it is decrypted into the caller's array.
	 */
	protected byte[] cryptoBytes;
	protected ByteBuffer cryptoBuffer;
	/**
	 * Stays -1 until the agent reports its mode during negotiate.
	 */
	protected long remoteMode;
	/**
	 * Scratch space for handshake payloads, agent log text and verified replies; its contents are
	 * only valid until the next read into dataBuffer.
	 */
	protected byte[] dataBytes;
	protected ByteBuffer dataBuffer;
	protected ConnectionWatchdog monitor;
	
	Task task;
	/**
	 * -1 means the socket runs without a task, so agent log messages are read but not logged.
	 */
	long taskRunId = -1;
	TaskSignal signal = null;

	/**
	 * Allows negotiate to reconnect at most once; it is cleared before the retry so a second
	 * failure is thrown.
	 */
	protected boolean retryAllowed;
	/**
	 * Base progress captured from the task run at the first progress report; -1 makes
	 * updateTaskProgress capture it again.
	 */
	protected long lastProgress = -1;

	private long bytesRead;

	private long bytesWritten;

	public AgentSocket(Host host) throws ServerException, CryptoException
	{
		this(null, host, false, false, false);
	}

	public AgentSocket(Task task, Host host) throws ServerException, CryptoException
	{
		this(task, host, false, false, false);
	}

	public AgentSocket(Task task, Host host, boolean anonymousOnly, boolean verifyOnly) throws ServerException, CryptoException
	{
		this(task, host, anonymousOnly, verifyOnly, false);
	}

	/**
	 * Order matters: port and timeout must be known before openChannel connects, and the digest
	 * must exist before any MAC is computed. Any exception during setup closes the watchdog and
	 * channel and is rethrown as a ServerException. With requireAuthentication, negotiate closes
	 * the socket itself and returns normally.
	 */
	public AgentSocket(Task task, Host host, boolean anonymousOnly, boolean verifyOnly, boolean requireAuthentication) throws ServerException, CryptoException
	{
		this.host = host;
		this.task = task; 
		hostName = this.host.getHostName();
		keyPair = CryptoKeyUtil.generateKeyPair();
		verified = false;
		secured = false;
		keyExchangeRequired = false;

		shortBytes = new byte[2];
		shortBuffer = ByteBuffer.wrap(shortBytes);
		intBytes = new byte[4];
		intBuffer = ByteBuffer.wrap(intBytes);
		longBytes = new byte[8];
		longBuffer = ByteBuffer.wrap(longBytes);
		dataBytes = new byte[LARGE_BUFFER_SIZE];
		dataBuffer = ByteBuffer.wrap(dataBytes);
		cryptoBytes = new byte[LARGE_BUFFER_SIZE];
		cryptoBuffer = ByteBuffer.wrap(cryptoBytes);

		try
		{
			remotePort = this.host.getRemotePort();
			// A zero port on the host means the cluster default reported by the control server is
			// used.
			if (this.remotePort == 0)
				try
				{
					remotePort = ControlServerClientFactory.getControlServerClient().getSystemDefaultRemotePort();
				}
				catch (ServerException e)
				{
					throw new ServerException(strings[18], e);
				}

			timeoutMillis = this.host.getTimeoutInMillis();

			if (this.timeoutMillis == 0)
				try
				{
					// The cluster default is in seconds; for example, a value of 30 gives 30000
					// ms.
					timeoutMillis = (ControlServerClientFactory.getControlServerClient().getSystemDefaultTimeout() * 1000);
				}
				catch (ServerException e)
				{
					throw new ServerException(strings[20], e);
				}
			
			if( this.task != null ){
				this.signal = this.task.getSignal();
				this.taskRunId = this.task.getTaskRunID();
			}

			try
			{
				this.digest = MessageDigest.getInstance(strings[19]);
			}
			catch (GeneralSecurityException e)
			{
				throw new ServerException(strings[17], e);
			}

			retryAllowed = true;
			bytesRead = 0;
			bytesWritten = 0;

			openChannel();
			negotiate(anonymousOnly, verifyOnly, requireAuthentication);
		}
		catch (Exception e)
		{

			// Closing here stops the watchdog thread and the socket, so a failed construction
			// leaves neither behind.
			close();
			throw new ServerException(e);
		}

		if (debugMode)
			ScreenCounter.counter += 1;
	}

	private void negotiate(boolean anonymousOnly, boolean verifyOnly, boolean requireAuthentication) throws CryptoException, ServerException
	{
		long command = -1L;

		if (log.isDebugEnabled())
			log.debug(strings[31]);

		// The watchdog has to exist before the first read, because readBuffer and writeBuffer call
		// it on every transfer.
		monitor = new ConnectionWatchdog(timeoutMillis, channel,signal);
		monitor.setName(strings[41] + this.taskRunId);
		monitor.start();

		if (log.isDebugEnabled())
			log.debug(strings[45]);
		
		try
		{
			// readCommand has already skipped keepalives and in-band log or progress messages, so
			// this is the first real command from the agent.
			command = readCommand();

			if (command == 3790071299L)
				throw new ServerException(strings[32]);

			if (command == 3790071283L)
				throw new ServerException(strings[50]);

			if (command == 3790071286L)
				throw new ServerException(strings[42]);

			if (command != 3790071303L)
			{
				log.debug(strings[56] + command + "");
				throw new ServerException(strings[54]);
			}

			// Versions below 65568 are refused; the server then answers with the greeting and its
			// own version, 65568.
			protocolVersion = readInt();
			if (log.isDebugEnabled())
				log.debug(strings[53] + getProtocolVersionString() + "");

			if (protocolVersion < 65568L)
				throw new ServerException(strings[48]);

			writeInt(3790071303L);
			writeInt(65568L);

			remoteMode = -1L;

			// This always runs here: any version that passed the 65568 check is above 65544.
			if (protocolVersion >= 65544L)
			{
				expectCommand(3790071312L);
				remoteMode = readInt();
				if (remoteMode == -1L)
					throw new ServerException(strings[44]);

				long localMode;
				// The local mode comes from the server's configuration; if neither mode is set,
				// the handshake fails.
				if (BUServer.isRemoteModeOne() && !debugMode)
					localMode = 1L;
				else if (BUServer.isRemoteModeZero() && !debugMode){
					localMode = 0L;
				}
				else{
					throw new ServerException(strings[39]);
				}

				writeInt(3790071312L);
				writeInt(localMode);
				if (log.isDebugEnabled()){
					log.debug(strings[51] + localMode + strings[49] + remoteMode);
				}
			}

			command = readCommand();
			// The agent is asking for key exchange; this is only accepted when the caller asked
			// for anonymous or verify-only access.
			if (command == 3790071300L)
			{
				if (anonymousOnly || verifyOnly)
				{
					log.info(strings[30]);
					keyExchangeRequired = true;
					if (debugMode)
						throw new ServerException(strings[46]);
				}
				else
				{
					throw new ServerException(strings[46]);
				}
			}

			// When key exchange is required, or the agent asks for it with 3790071313L, the server
			// sends its encoded public key and reads the next command. The encoded key must fit in
			// dataBytes.
			if ((keyExchangeRequired == true) || (command == 3790071313L))
			{

				byte[] publicKeyData = CryptoKeyUtil.encodePublicKey(keyPair.getPublic()).getBytes();

				dataBuffer.clear();
				System.arraycopy(publicKeyData, 0, dataBytes, 0, publicKeyData.length);
				dataBuffer.limit(publicKeyData.length);
				sendMessage(3790071298L, dataBuffer);

				command = readCommand();
			}

			if (command == 3790071299L)
				throw new ServerException(strings[32]);

			if (command == 3790071283L)
				throw new ServerException(strings[50]);

			if (command == 3790071286L)
				throw new ServerException(strings[42]);

			// On either path, the next message must be the agent's public key as a sized buffer.
			if (command != 3790071298L)
			{
				throw new ServerException(strings[34]);
			}

			int dataEnd = readSizedBuffer(dataBuffer);
			remotePublicKeyPem = new String(dataBytes, 0, dataEnd);
			remotePublicKey = CryptoKeyUtil.decodePublicKey(remotePublicKeyPem);

			if (debugMode)
				throw new ServerException(strings[34]);
			if (requireAuthentication)
			{
				writeInt(3790071301L);
				close();
				return;
			}
			// Asks the agent for a session key, which arrives encrypted with this server's freshly
			// generated public key.
			writeInt(3790071302L);

			command = readCommand();
			if (command == 3790071283L)
				throw new ServerException(strings[50]);
			if (command != 3790071294L)
				throw new ServerException(strings[34]);

			dataEnd = readSizedBuffer(dataBuffer);
			try
			{
				sessionKey = new KeyBlock(keyPair.getPrivate(), dataBytes, 0, dataEnd);
			}
			catch (CryptoException e)
			{
				// For a BadPaddingException with one specific message, the failure is logged here
				// with its stack trace (tagged with the task run when there is one). The cause is
				// then dropped from the thrown exception. Other failures keep their cause.
				String logReason = strings[52];
				Throwable rootCause = ExceptionUtils.getRootCause(e);
				if (BadPaddingException.class.isAssignableFrom(rootCause.getClass()))
				{
					if (strings[40].equals(rootCause.getMessage()))
					{
						if ((taskRunId == -1)){
							log.error(logReason, e);
						}else{
							log.error(new TaskLog4JMsg(taskRunId, logReason).toString(), e);
						}
						e = null;
					}
				}
				throw new ServerException(logReason, e);
			}

			// The session key is sent back encrypted with the agent's key. The agent accepts with
			// 3790071297L or rejects with 3790071296L.
			byte[] encrypted = sessionKey.encrypt(remotePublicKey);
			System.arraycopy(encrypted, 0, dataBytes, 0, encrypted.length);
			dataBuffer.clear();
			dataBuffer.limit(encrypted.length);
			sendMessage(3790071295L, dataBuffer);

			if (debugMode)
				throw new ServerException(strings[34]);

			command = readCommand();
			if (command == 3790071283L)
				throw new ServerException(strings[50]);
			if (command == 3790071296L)
				throw new ServerException(strings[57]);
			if (command != 3790071297L)
				throw new ServerException(strings[34]);

			// Without key exchange, the agent must prove it holds the configured key. Its received
			// key must equal the host's configured modulus and exponent. A fresh KeyBlock(1, 64)
			// goes out encrypted with that key, and the block the agent returns, decrypted with
			// the local private key, must match it.
			if (!(keyExchangeRequired))
			{
				if (verifyOnly)
				{
					throw new ServerException(strings[43]);
				}
				if (!(host.hasPublicKey()))
					throw new ServerException(strings[37]);

				PublicKey configuredPublicKey = CryptoKeyUtil.createPublicKey(this.host.getModulus(), this.host.getPublicExponent());
				if (!(configuredPublicKey.equals(remotePublicKey)))
					throw new ServerException(strings[55]);

				localKeyBlock = new KeyBlock(1, 64);
				byte[] localKBEncrypted = localKeyBlock.encrypt(configuredPublicKey);
				System.arraycopy(localKBEncrypted, 0, dataBytes, 0, localKBEncrypted.length);
				dataBuffer.clear();
				dataBuffer.limit(localKBEncrypted.length);
				sendMessage(3790071294L, dataBuffer);

				command = readCommand();
				if (command == 3790071283L)
					throw new ServerException(strings[50]);
				if (command == 3790071296L)
					throw new ServerException(strings[57]);
				if (command != 3790071295L)
					throw new ServerException(strings[34]);

				int dataLen = readSizedBuffer(dataBuffer);
				remoteKeyBlock = new KeyBlock(keyPair.getPrivate(), dataBytes, 0, dataLen);

				if (log.isDebugEnabled())
				{
					log.debug(strings[38] + localKeyBlock + "\n");
					log.debug(strings[47] + remoteKeyBlock + "\n");
				}

				if ((localKeyBlock.matches(remoteKeyBlock)))
				{
					log.info(strings[33] + host.getHostName() + strings[35]);
					writeInt(3790071297L);
				}
				else
				{
					throw new ServerException(strings[57]);
				}
			}

			// From here on sendMac, receiveVerified and decryptMessage can work; both ciphers come
			// from the same session key.
			secured = true;
			encryptCipher = CryptoKeyUtil.createCipher(sessionKey, true);
			decryptCipher = CryptoKeyUtil.createCipher(sessionKey, false);

			// Always true after the version check above, since 65568 is at least 65541, so client
			// info is always sent.
			if (supportsVersion(65541L))
				sendClientInfo();
		}
		catch (ServerException e)
		{
			// The agent is told the session is aborted before the socket is closed.
			writeInt(3790071283L);
						
			close();
			
			if (BUServer.isRetryEnabled() && this.retryAllowed)
			{
				// Retries happen only when the last command read was 3790071299L or 3790071294L.
				// For example, a session key that fails to decrypt after 3790071294L was read
				// qualifies. The control server first pushes this node's allow list to the agent,
				// and then the whole handshake runs again on a new channel.
				if ((command == 3790071299L) || (command == 3790071294L))
				{
					retryAllowed = false;
					
					if (log.isDebugEnabled())
						log.debug(strings[36]);
					
					ControlServerClientFactory.getControlServerClient().sendServerAllowListToAgent(host, ClusterProperties.getInstance().getNodeID());
					
					closeChannel();
					openChannel();
					negotiate(anonymousOnly, verifyOnly, requireAuthentication);
					if (!debugMode)
						return;
				}
			}

			throw e;
		}
	}

	/**
	 * Closes the selector and the channel separately so a failure on one still closes the other.
	 * Nulling both makes later calls do nothing.
	 */
	private void closeChannel()
	{
		try
		{
			if (this.selector != null)
				this.selector.close();
		}
		catch (IOException e)
		{
			log.warn(strings[29] + e.getMessage());
		}
		try
		{
			if (this.channel != null)
				this.channel.close();
		}
		catch (IOException e)
		{
			log.warn(strings[29] + e.getMessage());
		}
		this.selector = null;
		this.channel = null;
	}

	/**
	 * The channel is made non-blocking because readBuffer and writeBuffer wait through the
	 * selector with a 2 second select and handle partial transfers.
	 */
	private void openChannel() throws ServerException
	{
		closeChannel();
		try
		{
			channel = SocketConnector.connect(this.hostName, this.remotePort, this.timeoutMillis);
			channel.configureBlocking(false);
			this.selector = Selector.open();
		}
		catch (IOException e)
		{
			closeChannel();
			throw new ServerException(strings[16], e);
		}
	}

	/**
	 * Wraps the optional web server URL and host description between a start command and an end
	 * command. If either value is unavailable, it is logged and skipped, so the agent may receive
	 * only the two markers.
	 */
	private void sendClientInfo() throws ServerException
	{
		AgentMessage msg = new AgentMessage(this);
		msg.reset();
		msg.writeInt(3790071304L);
		msg.flush();

		sendWebServerUrl(msg);
		sendDescription(msg);

		msg.reset();
		msg.writeInt(3790071305L);
		msg.flush();
	}

	private void sendWebServerUrl(AgentMessage msg) throws ServerException
	{
		String webServerUrl = null;
		try
		{
			webServerUrl = ControlServerClientFactory.getControlServerClient().getWebServerURL();
		}
		catch (ServerException e)
		{
			log.error(strings[26] + ServerType.CONTROL_SERVER + strings[28]);
			return;
		}

		if (webServerUrl == null)
		{
			log.error(strings[27]);
			return;
		}

		msg.reset();
		msg.writeInt(3790071306L);
		msg.writeString(webServerUrl);
		msg.flush();
	}

	private void sendDescription(AgentMessage msg) throws ServerException
	{
		String description = host.getDescription();
		if (description == null)
		{
			log.error(strings[59]);
			return;
		}

		msg.reset();
		msg.writeInt(3790071307L);
		msg.writeString(description);
		msg.flush();
	}

	/**
	 * The agent's percentage scales the range still left above the base progress. For example,
	 * with a base of 40 and a report of 50, the result is 40 + 60 * 50 / 100 = 70. The base stays
	 * fixed until resetProgress, so repeated reports do not compound. A base of 100 or more leaves
	 * the task untouched. This needs a task, so progress messages only make sense on task sockets.
	 */
	private void updateTaskProgress() throws ServerException
	{
		long percent = readInt();
		if (lastProgress < 0)
		{
			lastProgress = task.getTaskRun().getProgress();
		}
		long progress = lastProgress;

		if (progress < 100L)
		{
			long currRange = 100L - progress;

			long progressPart = (currRange * percent / 100L);

			progress += progressPart;
			task.getTaskRun().updateProgress((int) progress);
		}
	}

	public void resetProgress()
	{
		lastProgress = -1;
	}

	/**
	 * The watchdog is finished before the channel closes.
	 */
	public void close()
	{
		if (monitor != null)
			monitor.finish();
		closeChannel();
	}

	/**
	 * The disconnect notice is sent on a best-effort basis: write failures and interrupts are
	 * ignored, and the socket is always closed.
	 */
	public void disconnect()
	{
		try
		{
			writeInt(3790071284L);
		}
		catch (ServerException e)
		{
		}
		catch (UncheckedInterruptedException e)
		{
		}
		finally
		{
			close();
		}
	}

	/**
	 * Returns true for in-band messages it fully consumed, so readCommand keeps reading. It throws
	 * for the agent's abort and error commands, and returns false for anything else, leaving that
	 * command to the caller.
	 */
	public boolean handleMessage(long command) throws ServerException
	{
		if (command == 3790071290L)
		{
			updateTaskProgress();
			return true;
		}
		
		if (command == 3790071283L)
		{

		  throw new ServerException(strings[63]);
		}

		if (command == 3790071280L)
		{
			throw new ServerException(strings[64]);
		}

		if (command == 3790071286L)
		{
			throw new ServerException(strings[66]);

		}
		
		/**
		 * ---------------------------------------------------------------------
		 * LOG ERROR MESSAGES FROM THE CLIENT AGENT.
		 * ---------------------------------------------------------------------
		 * 
		 */
		
		if (command == 3790073838L)
		{
			// The text length comes from the sized buffer, whose limit equals the bytes read. If
			// the named charset is unsupported, the platform default is used instead.
			readSizedBuffer(dataBuffer);
			try
			{
				if ((taskRunId != -1))
					log.error(new TaskLog4JMsg(taskRunId, strings[65] + new String(dataBytes, 0, dataBuffer.limit(), strings[12])));

			}
			catch (UnsupportedEncodingException e)
			{
				if ((taskRunId != -1))
					log.error(new TaskLog4JMsg(taskRunId, strings[65] + new String(dataBytes, 0, dataBuffer.limit())));
			}
			return true;
		}

		
		/**
		 * ---------------------------------------------------------------------
		 * LOG WARNING MESSAGES FROM THE CLIENT AGENT.
		 * ---------------------------------------------------------------------
		 * 
		 * 
		 */
		
		if (command == 3790073839L)
		{
			 readSizedBuffer(dataBuffer);
				try
				{
					if ((taskRunId != -1))
					log.warn(new TaskLog4JMsg(taskRunId, strings[65] + new String(dataBytes, 0, dataBuffer.limit(), strings[12])));
				}
				catch (UnsupportedEncodingException e)
				{
					if ((taskRunId != -1))
						log.warn(new TaskLog4JMsg(taskRunId, strings[65] + new String(dataBytes, 0, dataBuffer.limit())));
				}
			return true;
		}
		
		/**
		 * ---------------------------------------------------------------------
		 * LOG INFO MESSAGES FROM THE CLIENT AGENT.
		 * ---------------------------------------------------------------------
		 * 
		 * 
		 */
		
		if (command == 3790073840L)
		{
			 readSizedBuffer(dataBuffer);
				try
				{
					if ((taskRunId != -1))
						log.info(new TaskLog4JMsg(taskRunId, strings[65] + new String(dataBytes, 0, dataBuffer.limit(), strings[12])));
					
				}
				catch (UnsupportedEncodingException e)
				{
					if ((taskRunId != -1)){
						log.info(new TaskLog4JMsg(taskRunId, strings[65] + new String(dataBytes, 0, dataBuffer.limit())));
					}
				}
			
			return true;
		}
		
		/**
		 * ---------------------------------------------------------------------
		 * READ AND DISCARD DEBUG MESSAGES FROM THE CLIENT AGENT.
		 * ---------------------------------------------------------------------
		 * 
		 * 
		 */
		
		if (command == 3790073841L)
		{
			 // Debug payloads must still be read so the next command starts at the right byte.
			 readSizedBuffer(dataBuffer);
			return true;
		}
		
		
		return false;
	}

	/**
	 * Skips the 3790071289L command, which carries no data, and every message handleMessage
	 * consumes; it returns the first command left for the caller.
	 */
	public long readCommand() throws ServerException
	{
		long command = 0L;
		for (;;)
		{
			command = readInt();
			if (command == 3790071289L)
				continue;
			if (handleMessage(command))
				continue;
			break;
		}
		return command;
	}

	public long expectCommand(long expected) throws ServerException
	{
		long command = 0L;

		command = readCommand();

		if (command != expected)
			throw new ServerException(strings[8] + expected + strings[9] + command + strings[2]);

		return command;
	}

	/**
	 * Registers for reading, polls once without blocking, then cancels the key. The second
	 * selectNow removes the cancelled key from the selector, because a channel whose cancelled key
	 * is still registered cannot be registered again by the next read or write. The watchdog is
	 * checked last.
	 */
	public boolean checkReadable() throws ServerException
	{
		SelectionKey key = null;
		try
		{
			key = channel.register(selector, SelectionKey.OP_READ);
			selector.selectNow();
			return key.isReadable();
		}
		catch (IOException e)
		{
			throw new ServerException(strings[58], e);
		}
		finally
		{
			if (key != null)
				key.cancel();
			try
			{
				if (selector != null)
					selector.selectNow();
			}
			catch (IOException e)
			{
			}

			throwIfInterrupted();
		}
	}

	/**
	 * A stopped watchdog surfaces as an unchecked interruption, and a watchdog that closed the
	 * connection surfaces as a ServerException; both carry its status.
	 */
	public void throwIfInterrupted() throws ServerException, UncheckedInterruptedException
	{
		if (monitor.isStopped())
			throw new UncheckedInterruptedException(monitor.getStatus());
		if (monitor.isClosed())
			throw new ServerException(monitor.getStatus());
	}

	public boolean readBoolean() throws ServerException
	{
		byte[] tmp = new byte[1];
		ByteBuffer byteBuffer = ByteBuffer.wrap(tmp);
		readBuffer(byteBuffer);
		try
		{
			int tmpVal = ByteCodec.getByte(tmp, 0);
			return tmpVal != 0;
		}
		catch (UtilException e)
		{
			throw new ServerException(e);
		}
	}

	/**
	 * Reads exactly four bytes. The value is kept in a long, which is how command values above
	 * Integer.MAX_VALUE, such as 3790071303, can be compared.
	 */
	public long readInt() throws ServerException
	{
		long value = 0L;
		intBuffer.clear();
		readBuffer(intBuffer);
		try
		{
			value = ByteCodec.getInt(intBytes, 0);
		}
		catch (UtilException e)
		{
			throw new ServerException(e);
		}

		return value;
	}

	public void writeShort(int value) throws ServerException
	{
		try
		{
			ByteCodec.putShort(shortBytes, 0, value);
		}
		catch (UtilException e)
		{
			throw new ServerException(e);
		}
		shortBuffer.clear();
		writeBuffer(shortBuffer);
	}

	public void writeInt(long value) throws ServerException
	{
		try
		{
			ByteCodec.putInt(intBytes, 0, value);
		}
		catch (UtilException e)
		{
			throw new ServerException(e);
		}
		intBuffer.clear();
		writeBuffer(intBuffer);
	}

	public long readLong() throws ServerException
	{
		long value = 0L;
		longBuffer.clear();
		readBuffer(longBuffer);
		try
		{
			value = ByteCodec.getLong(longBytes, 0);
		}
		catch (UtilException e)
		{
			throw new ServerException(e);
		}

		return value;
	}

	public void writeLong(long value) throws ServerException
	{
		try
		{
			ByteCodec.putLong(longBytes, 0, value);
		}
		catch (UtilException e)
		{
			throw new ServerException(e);
		}
		longBuffer.clear();
		writeBuffer(longBuffer);
	}

	public String readString() throws ServerException
	{
			try {
				return new String(readByteArray(), strings[12]);
			} catch (UnsupportedEncodingException e) {
				throw new ServerException(e);
			}
	}

	public void writeString(String value) throws ServerException, UnsupportedEncodingException
	{
		// The prefix is the length of the encoded bytes, not the character count, so multi-byte
		// characters are counted correctly.
		writeInt(value.getBytes(strings[12]).length);
		writeBuffer(ByteBuffer.wrap(value.getBytes(strings[12])));
	}

	/**
	 * Caps the buffer's limit so a single read takes at most partSize bytes. For example, with
	 * total 200000 and partSize 65536: at done 131072 the 68928 bytes left exceed 65536, so the
	 * limit is 65536 past the position; at done 196608 only 3392 remain, so the limit is set to
	 * that.
	 */
	private void limitBuffer(ByteBuffer buffer, int total, int done, int partSize)
	{
		if (total - done > partSize)
		{
			buffer.limit(buffer.position() + partSize);
			if (debugMode)
			{
				buffer.limit(buffer.position() + (total - done));
			}
		}
		else
		{
			buffer.limit(buffer.position() + (total - done));
		}
		assert (buffer.remaining() <= partSize) : buffer.remaining() + strings[21] + partSize;
	}

	/**
	 * Writes every remaining byte, waiting up to 2 seconds per round for the channel to become
	 * writable. The watchdog is deactivated for the whole transfer and reactivated in the finally
	 * block, and each successful write resets its idle time. An IOException is reported as the
	 * watchdog's stop or close status when that applies. bytesWritten only grows when the write
	 * completes.
	 */
	public void writeBuffer(ByteBuffer buffer) throws ServerException
	{
		boolean fragNeeded = debugMode;
		int actual = 0;
		int total = buffer.remaining();

		monitor.deactivate();
		SelectionKey key = null;
		try
		{
			key = channel.register(selector, SelectionKey.OP_WRITE);
			while (buffer.hasRemaining())
			{
				selector.select(2000L);
				int terminated = channel.write(buffer);
				if (terminated == -1)
					throw new ServerException(strings[25]);

				if (terminated > 0)
				{
					this.monitor.resetIdle();
					actual += terminated;
				}
				if (fragNeeded)
					break;
			}
		}
		catch (InterruptedIOException e)
		{
			throw new ServerException(strings[24], e);
		}
		catch (IOException e)
		{

			if (monitor.isStopped())
				throw new UncheckedInterruptedException(monitor.getStatus(), e);
			if (monitor.isClosed())
				throw new ServerException(monitor.getStatus(), e);
			throw new ServerException(strings[23], e);
		}
		finally
		{
			if (key != null)
				key.cancel();
			try
			{
				if (selector != null)
					selector.selectNow();
			}
			catch (IOException e)
			{
			}
			monitor.activate();
		}
		assert (actual == total) : actual + strings[22] + total;
		this.bytesWritten += actual;
	}

	/**
	 * Fills exactly the bytes remaining when called. limitBuffer caps each read at 65536 bytes,
	 * and a -1 result means the agent closed the connection. The watchdog handling and byte
	 * counting are the same as in writeBuffer.
	 */
	public void readBuffer(ByteBuffer buffer) throws ServerException
	{
		boolean fragNeeded = debugMode;
		int actual = 0;
		int total = buffer.remaining();

		SelectionKey key = null;
		monitor.deactivate();
		try
		{
			key = channel.register(selector, SelectionKey.OP_READ);
			while (actual < total)
			{
				limitBuffer(buffer, total, actual, READ_CHUNK_SIZE);
				selector.select(2000L);
				int terminated = channel.read(buffer);
				if (terminated == -1)
					throw new ServerException(strings[25]);

				if (terminated > 0)
				{
					monitor.resetIdle();
					actual += terminated;
				}
				if (fragNeeded)
					break;
			}
		}
		catch (InterruptedIOException e)
		{
			throw new ServerException(strings[61], e);
		}
		catch (IOException e)
		{

			if (monitor.isStopped())
				throw new UncheckedInterruptedException(monitor.getStatus(), e);
			if (monitor.isClosed())
				throw new ServerException(monitor.getStatus(), e);
			throw new ServerException(strings[62], e);
		}
		finally
		{
			if (key != null)
				key.cancel();
			try
			{
				if (selector != null)
					selector.selectNow();
			}
			catch (IOException e)
			{
			}
			monitor.activate();
		}
		assert (actual == total) : actual + strings[22] + total;
		this.bytesRead += actual;
	}

	/**
	 * Reads a length prefix and then that many bytes from position 0. Lengths above 262144 are
	 * rejected before any data is read. The returned length equals the buffer's limit.
	 */
	public int readSizedBuffer(ByteBuffer buffer) throws ServerException
	{
		long newSize = readInt();
		if (newSize > LARGE_BUFFER_SIZE)
			throw new ServerException(strings[15]);

		buffer.clear();
		buffer.limit((int) newSize);
		readBuffer(buffer);
		return (int) newSize;
	}

	/**
	 * A prefix above Integer.MAX_VALUE turns negative in the int cast and is rejected. There is no
	 * upper cap; data is read in pieces of at most 65536 bytes, and a zero length returns an empty
	 * array.
	 */
	public byte[] readByteArray() throws ServerException
	{
		int newSize = (int) readInt();
		if (newSize < 0){
			throw new ServerException(strings[15]);
		}

		int partSize = Math.min(newSize, CHUNK_SIZE);
		ByteArrayOutputStream out = new ByteArrayOutputStream(partSize);
		byte[] chunk = new byte[partSize];
		int remaining = newSize;
		while (remaining > 0)
		{
			int part = Math.min(remaining, chunk.length);
			readBuffer(ByteBuffer.wrap(chunk, 0, part));
			out.write(chunk, 0, part);
			remaining -= part;
		}
		
		return out.toByteArray();
	}

	/**
	 * The length sent is the buffer's limit, while the bytes written start at its position, so
	 * callers pass buffers positioned at 0.
	 */
	public void sendMessage(long command, ByteBuffer buffer) throws ServerException
	{
		writeInt(command);
		writeInt(buffer.limit());
		writeBuffer(buffer);
		if (log.isDebugEnabled())
			log.debug(strings[11] + buffer.limit() + strings[10]);
	}

	/**
	 * Builds the plaintext as a 4-byte length, the message, and the 20-byte digest of the message
	 * alone, encrypted in one cipher pass and sent as 3790071285L. For example, a 4-byte challenge
	 * gives 28 plaintext bytes. The extra sessionKey.getSize() bytes in outBuffer leave room for
	 * padding.
	 */
	public void sendMac(byte[] messageBuffer, int offset, int length) throws ServerException
	{
		int offsetOut = 0;
		byte[] lengthArray = new byte[4];
		try
		{
			ByteCodec.putInt(lengthArray, 0, length);
		}
		catch (UtilException e)
		{
			throw new ServerException(e);
		}
		byte[] outBuffer = new byte[4 + length + 20 + sessionKey.getSize()];

		digest.update(messageBuffer, offset, length);
		byte[] macBuffer = digest.digest();

		try
		{
			offsetOut += this.encryptCipher.update(lengthArray, 0, 4, outBuffer, offsetOut);
			offsetOut += this.encryptCipher.update(messageBuffer, offset, length, outBuffer, offsetOut);
			offsetOut += this.encryptCipher.doFinal(macBuffer, 0, 20, outBuffer, offsetOut);
		}
		catch (GeneralSecurityException e)
		{
			throw new ServerException(strings[67], e);
		}

		sendMessage(3790071285L, ByteBuffer.wrap(outBuffer, 0, offsetOut));
	}

	/**
	 * Decrypts a sized message into destination and checks that the declared length plus 24 equals
	 * the decrypted length. It then recomputes the digest over the message and compares it with
	 * the trailing 20 bytes. On success, requestBuffer (which should wrap destination) is narrowed
	 * to the message. For example, 28 decrypted bytes give position 4, limit 8, and a return value
	 * of 4.
	 */
	public int receiveVerified(byte[] destination, ByteBuffer requestBuffer) throws ServerException, CryptoException
	{
		boolean fragNeeded = debugMode;
		byte[] currentMac = new byte[20];
		requestBuffer.clear();

		cryptoBuffer.clear();
		int dataSize = readSizedBuffer(cryptoBuffer);
		if (dataSize > destination.length){
			throw new ServerException(strings[15]);
		}

		int decryptLength;
		try
		{
			decryptLength = this.decryptCipher.doFinal(cryptoBytes, 0, dataSize, destination, 0);
			long messageSize = 0L;
			try
			{
				messageSize = ByteCodec.getInt(destination, 0);
			}
			catch (UtilException e)
			{
				throw new ServerException(e);
			}
			if (messageSize + 20L + 4L != decryptLength)
				throw new ServerException(strings[5]);

			this.digest.update(destination, 4, (int) messageSize);
			byte[] expectedMac = this.digest.digest();

			System.arraycopy(destination, (int) (messageSize + 4L), currentMac, 0, 20);

			if (!(Arrays.equals(currentMac, expectedMac)))
				throw new CryptoException(strings[7] + ByteCodec.toHex(expectedMac) + strings[4] + ByteCodec.toHex(currentMac) + strings[2]);
		}
		catch (GeneralSecurityException e)
		{
			throw new ServerException(strings[6], e);
		}

		int limit = decryptLength - 20;
		requestBuffer.limit(limit);
		limit -= 4;
		requestBuffer.position(4);

		int returnValue = limit;
		if (ScreenCounter.counter != 0)
			debugMode = (!(fragNeeded));

		return returnValue;
	}

	/**
	 * Same checks as receiveVerified, but on a length-prefixed array of any size. The result is a
	 * new buffer over the decrypted bytes, limited to the message between the 4-byte length and
	 * the 20-byte digest.
	 */
	public ByteBuffer decryptMessage() throws ServerException, CryptoException
	{
		byte[] data = readByteArray();
		byte[] newData = null;
			try
			{
				newData = this.decryptCipher.doFinal(data);

				long size = 0L;
				try
				{
					size = ByteCodec.getInt(newData, 0);
				}
				catch (UtilException e)
				{
					throw new ServerException(e);
				}
				if (size > 2147483647L)
					throw new ServerException(strings[3]);

				if (size + 20L + 4L != newData.length){
					throw new ServerException(strings[5]);
				}
		
				this.digest.update(newData, 4, (int) size);
				byte[] expectedMac = this.digest.digest();

				byte[] currentMac = new byte[20];
				System.arraycopy(newData, (int) (size + 4L), currentMac, 0, 20);

				if (!(Arrays.equals(currentMac, expectedMac))){
					throw new CryptoException(strings[7] + ByteCodec.toHex(expectedMac) + strings[4] + ByteCodec.toHex(currentMac) + strings[2]);
				}
			}
			catch (GeneralSecurityException e)
			{
				throw new ServerException(strings[6], e);
			}
		
		
		ByteBuffer byteBuffer = ByteBuffer.wrap(newData);
		byteBuffer.limit(newData.length - 20);
		byteBuffer.position(4);
		return byteBuffer;
	}

	private void ensureSecured() throws ServerException
	{
		if (!(this.secured)){
			throw new ServerException(strings[60]);
		}
	}

	/**
	 * Needs a secured socket. It sends a fixed 4-byte challenge through sendMac and expects a
	 * verified 4-byte reply equal to 3790071359L. A ServerException at any step sends the abort
	 * command before being rethrown; a CryptoException from a MAC mismatch is not caught here.
	 */
	public void verifyChallenge() throws ServerException, CryptoException
	{
		byte[] requestMac = new byte[4];
		ensureSecured();

		try
		{
				try
				{
					ByteCodec.putInt(requestMac, 0, 3790071358L);
				}
				catch (UtilException e)
				{
					throw new ServerException(e);
				}

			sendMac(requestMac, 0, requestMac.length);
			expectCommand(3790071285L);
			int decryptLength = receiveVerified(dataBytes, dataBuffer);
			if (decryptLength != 4)
			{
				throw new ServerException(strings[0]);
			}

			long value = 0L;

				try
				{
					value = ByteCodec.getInt(dataBytes, dataBuffer.position());
				}
				catch (UtilException e)
				{
					throw new ServerException(e);
				}

			if (value != 3790071359L)
				throw new ServerException(strings[1] + value + strings[2]);
		}
		catch (ServerException e)
		{
			writeInt(3790071283L);
			throw e;
		}
	}

	public boolean isVerified()
	{
		return this.verified;
	}

	public String getHostName()
	{
		return this.hostName;
	}

	public SocketChannel getChannel()
	{
		return this.channel;
	}

	public long getRemoteMode()
	{
		return this.remoteMode;
	}

	public PublicKey getRemotePublicKey()
	{
		return this.remotePublicKey;
	}

	public boolean isKeyExchangeRequired()
	{
		return this.keyExchangeRequired;
	}

	public long getProtocolVersion()
	{
		return this.protocolVersion;
	}

	public String getProtocolVersionString()
	{
		return formatVersion(this.protocolVersion);
	}

	public String formatVersion(long version)
	{
		// The upper 16 bits are written directly followed by the lower 16 bits; for example, 65568
		// gives "1" then "32".
		return (version >> 16) + "" + (version & 0xFFFF);
	}

	public boolean supportsVersion(long version)
	{
		if (this.protocolVersion >= version)
			return true;
		return false;
	}

	public void requireVersion(long version) throws ServerException
	{
		if (!(supportsVersion(version)))
			throw new ServerException(strings[13] + formatVersion(version) + strings[14] + getProtocolVersionString() + "");
	}
	
	public Host getHost()
	{
		return host;
	}

	/**
	 * Set the timeout of the connection watchdog.
	 * 
	 * @param timeout
	 *            the new timeout value
	 */
	public void setProgress(int timeout)
	{
		monitor.setTimeout(timeout);
	}

	public long getBytesWritten()
	{
		return bytesWritten;
	}

	public long getBytesRead()
	{
		return bytesRead;
	}

	public int getRemoteModeIndex()
	{
		return modeToIndex(getRemoteMode());
	}

	/**
	 * Maps mode 1 to index 0 and mode 0 to index 1; anything else, including the unset value -1,
	 * gives -1.
	 */
	public static int modeToIndex(long mode)
	{
		if (mode == 1L)
			return 0;
		if (mode == 0L)
			return 1;
		return -1;
	}
	
	
	public static boolean debugMode = false;


	
	private static final String[] strings;

	static {
		// Holds 68 entries, filled once when the class loads; the code uses indexes 0 through 67.
		String[] decoded = new String[68];
		for (int i = 0; i < decoded.length; i++)
			decoded[i] = decode("");
		strings = decoded;
	}

	// XORs each character with a repeating five-value key
	private static String decode(String value) {
		// Applying the same XOR again restores the input; the result is interned.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 25;
					break;
				case 1:
					key = 52;
					break;
				case 2:
					key = 104;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 89;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
