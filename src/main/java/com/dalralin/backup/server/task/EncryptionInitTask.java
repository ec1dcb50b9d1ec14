/*
 * Sets up encryption for one backup set, using keys fetched from that set's host agent.
 * executeTask sends a request code over an agent socket and reads back key pair text and an
 * agent-encrypted set key. It re-encrypts the private key under the held passphrase, writes both
 * keys into the set through the file layer, and then flags the set as initialized. Errors are
 * logged against the task run, and only socket or server errors can leave the task scheduled for
 * another attempt. The task name, description and message texts are unmasked once, by the static
 * block at class load.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.EncryptionSetInitializer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.encryption.EncryptionKeyWriter;
import com.dalralin.backup.server.net.AgentMessage;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeyUtil;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyPair;

import org.apache.log4j.Logger;

public class EncryptionInitTask extends RetryingTask implements
		Serializable, TaskForSet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(EncryptionInitTask.class
			.getName());
	public static final String NAME;
	public static final String DESCRIPTION;
	public static final int TYPE = 0;
	public static final int[] REQUIRED_PERMISSIONS = { 0, };
	private long setID;
	/**
	 * Held with setID as task state. setPassphrase may replace it, and executeTask needs it
	 * non-null to encrypt the private key.
	 */
	private String passphrase;
	/**
	 * Nine message texts, filled by the static block and indexed by executeTask for its errors and
	 * logs.
	 */
	private static final String[] decodedStrings;
	static {
		String[] strings = new String[9];
		int index = 0;
		String encoded = "";
		// State 8 yields NAME, then state 9 yields DESCRIPTION, then -1 reaches the default
		// branch, which fills slot 0. States 0 through 7 then fill slots 1 through 8, and state 7
		// ends the loop, so each of the nine slots is set once.
		int state = 8;
		String name = null;
		String description = null;
		decode: while (true) {
			int current = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			// a one-char string is unmasked before the end check
			boolean unmasked = length != 1;
			while (true) {
				if (!unmasked) {
					int at = pos;
					while (true) {
						char c = chars[at];
						int key;
						// Each char is XORed once with one of five keys, chosen by its position
						// modulo 5, so position 7 uses the case 2 key.
						switch (pos % 5) {
						case 0:
							key = 8;
							break;
						case 1:
							key = 17;
							break;
						case 2:
							key = 118;
							break;
						case 3:
							key = 54;
							break;
						default:
							key = 27;
							break;
						}
						chars[at] = (char) (c ^ key);
						pos++;
						if (length != 0)
							break;
						at = length;
					}
					unmasked = true;
					continue;
				}
				if (length <= pos) {
					// Interned so equal texts share one pooled instance.
					String decoded = new String(chars).intern();
					switch (current) {
					case 0:
						strings[index] = decoded;
						index = 2;
						encoded = "";
						state = 1;
						continue decode;
					case 1:
						strings[index] = decoded;
						index = 3;
						encoded = "";
						state = 2;
						continue decode;
					case 2:
						strings[index] = decoded;
						index = 4;
						encoded = "";
						state = 3;
						continue decode;
					case 3:
						strings[index] = decoded;
						index = 5;
						encoded = "";
						state = 4;
						continue decode;
					case 4:
						strings[index] = decoded;
						index = 6;
						encoded = "";
						state = 5;
						continue decode;
					case 5:
						strings[index] = decoded;
						index = 7;
						encoded = "";
						state = 6;
						continue decode;
					case 6:
						strings[index] = decoded;
						index = 8;
						encoded = "";
						state = 7;
						continue decode;
					case 7:
						strings[index] = decoded;
						break decode;
					case 8:
						name = decoded;
						encoded = "";
						state = 9;
						continue decode;
					case 9:
						description = decoded;
						encoded = "";
						state = -1;
						continue decode;
					default:
						strings[index] = decoded;
						index = 1;
						encoded = "";
						state = 0;
						continue decode;
					}
				}
				unmasked = false;
			}
		}
		decodedStrings = strings;
		NAME = name;
		DESCRIPTION = description;
	}

	public EncryptionInitTask(long setID, String passphrase) {
		this.setID = setID;
		this.passphrase = passphrase;
	}

	@Override
	protected TaskRun executeTask() throws InterruptedException {
		// Set to null after the normal disconnect, so the finally block only closes a socket left
		// open by an early exit.
		AgentSocket socket = null;
		boolean fail = false;
		try {
			Host host = run.getHost();
			socket = new AgentSocket(run.getTask(), host);
			// The agent is not queried until a key exchange is done. The socket is closed before
			// the throw, and the ServerException catch below sets fail.
			if (socket.isKeyExchangeRequired()) {
				socket.disconnect();
				throw new ServerException(decodedStrings[5]);
			}
			AgentMessage message = new AgentMessage(socket);
			message.reset();
			// Request code. The agent must answer with this code plus one, 3790071537, or the
			// reply is rejected.
			message.writeInt(3790071536L);
			message.flush();
			message.receive();
			long response = message.readInt();
			if (response != 3790071537L)
				throw new ServerException((new StringBuilder()).append(decodedStrings[4]).append(response).toString());
			// Each length comes from readInt and is held as a long. The range check keeps the int
			// cast from going negative or wrapping before the array is allocated.
			long encodedPrivKeyLength = message.readInt();
			if (encodedPrivKeyLength < 0
					|| encodedPrivKeyLength > Integer.MAX_VALUE)
				throw new ServerException("Invalid key length in agent response: "
						+ encodedPrivKeyLength);
			byte encodedPrivKey[] = new byte[(int) encodedPrivKeyLength];
			message.readFully(encodedPrivKey);
			long agentEncSetKeyLength = message.readInt();
			if (agentEncSetKeyLength < 0
					|| agentEncSetKeyLength > Integer.MAX_VALUE)
				throw new ServerException("Invalid key length in agent response: "
						+ agentEncSetKeyLength);
			byte agentEncSetKey[] = new byte[(int) agentEncSetKeyLength];
			message.readFully(agentEncSetKey);
			// Both keys are read before disconnecting, so the network exchange ends before any
			// parsing or file-layer work can fail.
			socket.disconnect();
			socket = null;
			// The key bytes become text through the platform default charset before parsing.
			KeyPair keyPair = CryptoKeyUtil.parseKeyPair(new String(
					encodedPrivKey));
			byte encryptedPriv[] = CryptoKeyUtil.encryptPrivateKey(
					keyPair.getPrivate(), passphrase.toCharArray());
			// Debug-only round trip that decrypts the new ciphertext with the same passphrase. It
			// logs only on success and ignores any failure.
			if (logger.isDebugEnabled())
				try {
					CryptoKeyUtil.decryptKeyPair(encryptedPriv,
							passphrase.toCharArray());
					logger.debug(decodedStrings[3]);
				} catch (Exception e) {
				}
			Set set = PeerClientFactory.getPeerClientFactory()
					.getSetPeerClient().doGetByPK(setID, host);
			// A set already flagged as initialized stops the run here, before any key is written.
			if (set.isEncryptInitDoneFinished()) {
				throw new ServerException(decodedStrings[0]);
			}
			// The set key is written and finished, then the encrypted private key is set and
			// completed. Only after both steps is the flag set and saved, so a throw from either
			// step leaves the flag unset.
			EncryptionKeyWriter keyWriter = new EncryptionKeyWriter(set);
			keyWriter.writeKey(agentEncSetKey);
			keyWriter.finish();
			EncryptionSetInitializer initer = new EncryptionSetInitializer(set);
			initer.setKey(encryptedPriv);
			initer.complete();
			set.setEncryptInitDone(true);
			set.save();
		} catch (OMException e) {
			setStateError();
			ServerException se = new ServerException(decodedStrings[7], e);
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), se.getMessage()));
		} catch (OMNotFoundException e) {
			setStateError();
			// The message puts the set ID between two decoded fragments.
			ServerException se = new ServerException(decodedStrings[8]
					+ setID + decodedStrings[6], e);
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), se.getMessage()));
		} catch (IOException e) {
			setStateError();
			fail = true;
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
		} catch (FileLayerException e) {
			setStateError();
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
		} catch (CryptoException e) {
			setStateError();
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
		} catch (ServerException e) {
			setStateError();
			fail = true;
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
		} finally {
			if (socket != null) {
				socket.disconnect();
			}
		}
		// A state other than -1 marks the run finished OK and logs the success message naming the
		// set.
		boolean reschedule = (run.getRunState() != -1);
		if (reschedule) {
			setStateFinishedOK();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),
					(new StringBuilder()).append(decodedStrings[1])
							.append(setID).append(decodedStrings[2]).toString()));
		}
		// The task is rescheduled only when the state reads -1 and fail is set, for example after
		// an IOException while reading the agent reply. Every other outcome removes it.
		if (run.getRunState() != -1 || !fail)
			removeScheduledTask();
		else
			rescheduleForLater();
		return run;
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException,
			InterruptedException {
		// There is nothing to clean up, and no run is returned.
		return null;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(NAME);
		return buf.toString();
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getClassName() {
		return EncryptionInitTask.class.getName();
	}

	@Override
	public int getTaskType() {
		return TYPE;
	}

	@Override
	public boolean needsTaskLock() {
		return false;
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	@Override
	public void setPassphrase(String p) {
		passphrase = p;
	}

	@Override
	public long getSetID() {
		return setID;
	}

	@Override
	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}

	@Override
	public String getPassphrase() {
		return passphrase;
	}

}
