/*
 * doWork picks the host to reach, connects to its agent and then always ends with a
 * ServerException. By default the target is the run's own host. If setAltHost chose another host,
 * it is the host looked up by altHostID, or, when no ID was given, a new Host built from
 * altHostName. The socket is disconnected before the exception is thrown.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

/**
 * Restores the partition table of a disk from a disk safe to the host, or to another host (PartRestoreTask). The
 * table is written by the agent; its exchange with the agent is not part of this program, so the worker stops
 * once the agent is reached.
 */
public class DiskRestoreWorker extends TaskWorker {
	protected long setID;
	protected Disk disk;
	protected int restoreTypeID;
	protected RestoreDevices restoreDevices;
	/**
	 * Stays true until setAltHost says otherwise, so doWork targets the run's host unless that
	 * call came first.
	 */
	protected boolean toSameHost = true;
	protected UUID altHostID;
	protected String altHostName;

	public DiskRestoreWorker(TaskSignal taskSignal, TaskRun taskRun, long setID, Disk disk, int restoreTypeID,
			RestoreDevices restoreDevices) {
		super(taskSignal, taskRun);
		this.setID = setID;
		this.disk = disk;
		this.restoreTypeID = restoreTypeID;
		this.restoreDevices = restoreDevices;
	}

	public void setAltHost(boolean toSameHost, UUID altHostID, String altHostName) {
		this.toSameHost = toSameHost;
		this.altHostID = altHostID;
		this.altHostName = altHostName;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		// Checked before any host lookup or connection is made.
		taskSignal.checkInterrupt();
		Host target;
		boolean created = false;
		if (toSameHost) {
			target = taskRun.getHost();
		} else if (altHostID != null) {
			try {
				target = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(altHostID);
			} catch (OMNotFoundException e) {
				throw new ServerException("No host " + altHostID, e);
			}
		} else {
			// A host built here has no ID; created tells AgentSocket that the host was made here
			// and not loaded.
			target = new Host(null, altHostName, -1, new Quota(-1L));
			created = true;
		}
		AgentSocket agentSocket;
		try {
			// A CryptoException from building the socket is rewrapped, so doWork throws only
			// ServerException or InterruptedException.
			agentSocket = new AgentSocket(taskRun.getTask(), target, true, created);
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		// The socket is closed before the final exception, so no connection is left open when the
		// worker fails.
		agentSocket.disconnect();
		throw new ServerException("The agent's exchange for restoring " + disk.getDevicePath() + " is not known");
	}
}
