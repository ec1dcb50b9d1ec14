/*
 * Opens an agent session to the run's host, reads the agent's RSA public key from it, stores that
 * key on the host and then marks the run finished. The session is always disconnected, and the run
 * is marked finished only after the key was stored.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * Connects to the agent of a new host and stores the agent's public key, which marks
 * the host as initialised.
 */
public class HostInitTask extends Task {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "Host Initialization";
	public static final int[] REQUIRED_PERMISSIONS = new int[] { 4 };

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		Host host = run.getHost();
		// Checked once, before connecting; once the session is open, the task runs to its end.
		signal.checkInterrupt();
		AgentSocket socket;
		try {
			socket = new AgentSocket(this, host);
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		try {
			// The cast assumes the agent presents an RSA key, and the spec is rebuilt from its
			// modulus and exponent for storage.
			RSAPublicKey key = (RSAPublicKey) socket.getRemotePublicKey();
			host.updatePublicKey(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
		} finally {
			// In finally so the session closes even when storing the key throws.
			socket.disconnect();
		}
		setStateFinishedOK();
		return run;
	}

	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public String toString() {
		return NAME;
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return NAME;
	}

	public String getClassName() {
		return getClass().getName();
	}

	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	public boolean needsTaskLock() {
		return true;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
