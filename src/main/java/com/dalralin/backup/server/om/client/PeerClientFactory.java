/*
 * Keeps one lazily created factory that owns a single instance of every local client, each built
 * once when the factory is constructed. Callers get the factory from getPeerClientFactory and then
 * a client from the matching getter. Every call returns the same instance, so the whole server
 * shares these clients. The shown client classes extend PeerClientImpl and can save and delete,
 * but only interfaces that extend PeerClient expose those methods.
 */
package com.dalralin.backup.server.om.client;

/**
 * Hands out the clients through which the rest of the server reads and writes the object model. On this server
 * they answer from its own database.
 */
public class PeerClientFactory {
	/**
	 * Assigned once, under the class lock in getPeerClientFactory, and never cleared.
	 */
	private static PeerClientFactory factory;

	/**
	 * All clients are final and built in declaration order during construction, so once the
	 * factory exists no getter returns null.
	 */
	private final PeerClient peerClient = new PeerClientImpl();
	private final ClusterNodePeerClient clusterNodePeerClient = new ClusterNodePeerClientImpl();
	private final HostPeerClient hostPeerClient = new HostPeerClientImpl();
	private final IncrementalPeerClient incrementalPeerClient = new IncrementalPeerClientImpl();
	private final OMDataFilePeerClient omDataFilePeerClient = new OMDataFilePeerClientImpl();
	private final PartitionPeerClient partitionPeerClient = new PartitionPeerClientImpl();
	private final ScheduledTaskPeerClient scheduledTaskPeerClient = new ScheduledTaskPeerClientImpl();
	private final SetPeerClient setPeerClient = new SetPeerClientImpl();
	private final StorageDiskPeerClient storageDiskPeerClient = new StorageDiskPeerClientImpl();
	private final TaskRunPeerClient taskRunPeerClient = new TaskRunPeerClientImpl();
	private final UserPeerClient userPeerClient = new UserPeerClientImpl();
	private final UserHostPermissionsPeerClient userHostPermissionsPeerClient = new UserHostPermissionsPeerClientImpl();
	private final UserUserPermissionsPeerClient userUserPermissionsPeerClient = new UserUserPermissionsPeerClientImpl();
	private final UserVolumePermissionsPeerClient userVolumePermissionsPeerClient = new UserVolumePermissionsPeerClientImpl();
	private final VolumePeerClient volumePeerClient = new VolumePeerClientImpl();
	private final DiskPeerClient diskPeerClient = new DiskPeerClientImpl();
	private final BaseDevicePeerClient baseDevicePeerClient = new BaseDevicePeerClientImpl();
	private final MYSQLInstancePeerClient mysqlInstancePeerClient = new MYSQLInstancePeerClientImpl();
	private final MYSQLIncrementalPeerClient mysqlIncrementalPeerClient = new MYSQLIncrementalPeerClientImpl();
	private final StoragePoolPeerClient storagePoolPeerClient = new StoragePoolPeerClientImpl();

	/**
	 * Being synchronized makes the null check and the creation one step, so concurrent first calls
	 * still create exactly one factory. Every call takes the lock, even after creation.
	 */
	public static synchronized PeerClientFactory getPeerClientFactory() {
		if (factory == null) {
			factory = new PeerClientFactory();
		}
		return factory;
	}

	/**
	 * Plain save and delete for any object, which callers need when their entity client interface
	 * does not extend PeerClient.
	 */
	public PeerClient getPeerClient() {
		return peerClient;
	}

	public ClusterNodePeerClient getClusterNodePeerClient() {
		return clusterNodePeerClient;
	}

	/**
	 * Typed as HostPeerClient, so doSave and doDelete are hidden even though HostPeerClientImpl
	 * inherits them.
	 */
	public HostPeerClient getHostPeerClient() {
		return hostPeerClient;
	}

	public IncrementalPeerClient getIncrementalPeerClient() {
		return incrementalPeerClient;
	}

	public OMDataFilePeerClient getOmDataFilePeerClient() {
		return omDataFilePeerClient;
	}

	public PartitionPeerClient getPartitionPeerClient() {
		return partitionPeerClient;
	}

	public ScheduledTaskPeerClient getScheduledTaskPeerClient() {
		return scheduledTaskPeerClient;
	}

	public SetPeerClient getSetPeerClient() {
		return setPeerClient;
	}

	public StorageDiskPeerClient getStorageDiskPeerClient() {
		return storageDiskPeerClient;
	}

	public TaskRunPeerClient getTaskRunPeerClient() {
		return taskRunPeerClient;
	}

	public UserPeerClient getUserPeerClient() {
		return userPeerClient;
	}

	public UserHostPermissionsPeerClient getUserHostPermissionsPeerClient() {
		return userHostPermissionsPeerClient;
	}

	public UserUserPermissionsPeerClient getUserUserPermissionsPeerClient() {
		return userUserPermissionsPeerClient;
	}

	public UserVolumePermissionsPeerClient getUserVolumePermissionsPeerClient() {
		return userVolumePermissionsPeerClient;
	}

	public VolumePeerClient getVolumePeerClient() {
		return volumePeerClient;
	}

	public DiskPeerClient getDiskPeerClient() {
		return diskPeerClient;
	}

	/**
	 * BaseDevicePeerClient is built like the others, in the field initialiser above.
	 */
	public BaseDevicePeerClient getBaseDevicePeerClient() {
		return baseDevicePeerClient;
	}

	public MYSQLInstancePeerClient getMYSQLInstancePeerClient() {
		return mysqlInstancePeerClient;
	}

	public MYSQLIncrementalPeerClient getMYSQLIncrementalPeerClient() {
		return mysqlIncrementalPeerClient;
	}

	/**
	 * Returns the same StoragePoolPeerClient on every call.
	 */
	public StoragePoolPeerClient getStoragePoolPeerClient() {
		return storagePoolPeerClient;
	}
}
