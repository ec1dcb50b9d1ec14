/*
 * Base of the service-provider API handlers. Each load method fetches one object through the
 * matching peer client and stores it in a protected field, so a handler calls the loaders it needs
 * and then works on host, volume, storagePool, diskSafe or targetUser. Every lookup failure
 * becomes a ServerException: a data-layer error keeps its cause and message, a missing object
 * names the id not found, and a malformed id is reported as not an id. getWorkerServerClient then
 * picks the server that holds the loaded host's storage.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

/**
 * What the service-provider API handlers share: the user who calls (set for each request by
 * RpcServiceProviderApiServlet from the request's basic authentication), the objects a call works on, and
 * their loading by id. Only public methods of a handler are API calls, so everything here is protected.
 */
public abstract class BaseApi {
	public static int counter = 0;
	public static int controlFlag = 0;
	public static int flowFlag = 0;

	/**
	 * BaseScheduledTaskApi reads this for permission checks and for the creator and editor names.
	 */
	protected User user;
	protected Host host;
	/**
	 * Set by loadVolume, and also by loadHost to the host's volume, so whichever runs later wins.
	 */
	protected Volume volume;
	protected StoragePool storagePool;
	protected Set diskSafe;
	protected User targetUser;

	/** The host by its id, or by its host name when the argument is not an id. */
	protected void loadHost(String hostID) throws ServerException {
		try {
			// Text that does not parse as a UUID is taken as a host name: "backup-host" is looked
			// up by name, and a well-formed UUID only by key.
			try {
				host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(new UUID(hostID));
			} catch (UUIDFormatException e) {
				host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostName(hostID);
			}
		} catch (OMException e) {
			throw new ServerException("Could not load host " + hostID + ": " + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new ServerException("No host " + hostID);
		}
		// Reached only after a lookup that did not throw, and it replaces any volume loaded
		// before.
		volume = host.getVolume();
	}

	protected void loadVolume(String volumeID) throws ServerException {
		try {
			// Unlike loadHost, a malformed id is refused by toUUID rather than tried as a name.
			volume = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByPK(toUUID(volumeID));
		} catch (OMException e) {
			throw new ServerException("Could not load volume " + volumeID + ": " + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new ServerException("No volume " + volumeID);
		}
	}

	protected void loadStoragePool(String storagePoolID) throws ServerException {
		try {
			storagePool = PeerClientFactory.getPeerClientFactory().getStoragePoolPeerClient().doGetByPK(toUUID(storagePoolID));
		} catch (OMException e) {
			throw new ServerException("Could not load storage pool " + storagePoolID + ": " + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new ServerException("No storage pool " + storagePoolID);
		}
	}

	/** The host and its disk safe with the given number. */
	protected void loadDiskSafe(String hostID, long setID) throws ServerException {
		// loadHost runs first, so host and volume are set even when the disk safe lookup then
		// fails.
		loadHost(hostID);
		try {
			// The disk safe is looked up by its number within that host.
			diskSafe = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
		} catch (OMException e) {
			throw new ServerException("Could not load disk safe " + setID + ": " + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new ServerException("No disk safe " + setID + " on host " + hostID);
		}
	}

	protected void loadDiskSafe(String hostID, double setID) throws ServerException {
		// The cast truncates toward zero, so 3.0 and 3.9 both load disk safe 3.
		loadDiskSafe(hostID, (long) setID);
	}

	protected void loadTargetUser(String userID) throws ServerException {
		// The same lookup as getUserByID, but the result is kept in targetUser, apart from the
		// calling user.
		targetUser = getUserByID(userID);
	}

	protected User getUserByID(String userID) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByPK(toUUID(userID));
		} catch (OMException e) {
			throw new ServerException("Could not load user " + userID + ": " + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new ServerException("No user " + userID);
		}
	}

	/** The message of an exception, or its class name when it has none. */
	protected String getMessage(Throwable t) {
		// A NullPointerException without a message shows as java.lang.NullPointerException.
		return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
	}

	/** The worker server that holds the host's storage: the storage pool's node in a cluster, else this server. */
	protected WorkerServerClient getWorkerServerClient() throws ServerException {
		// Each link is tested before it is used. When the server is not clustered, no host is
		// loaded, the volume has no pool, or the pool has no node, the result falls back to a
		// client for this server.
		if (BUServer.isClustered() && host != null && host.getVolume().getStoragePool() != null
				&& host.getVolume().getStoragePool().getClusterNode() != null) {
			return host.getVolume().getStoragePool().getClusterNode().getWorkerServerClient();
		}
		return new WorkerServerClientImpl();
	}

	/**
	 * Turns a malformed id into a ServerException that names it.
	 */
	private static UUID toUUID(String id) throws ServerException {
		try {
			return new UUID(id);
		} catch (UUIDFormatException e) {
			throw new ServerException("Not an id: " + id);
		}
	}
}
