/*
 * Extends BasePage with fields for the backup objects a page may work on, such as incrementals,
 * servers, sets, disks, hosts, storage, owners, scheduled tasks, cluster nodes and MySQL
 * instances, exposed through the BackupObjectHolder getters and setters. The read helpers pass the
 * request and this page as the holder to HolderParameters, and the load helpers do the same with
 * HolderLoader. Both work on the fields below and need initRequest to have set the request.
 * connectWorkerServer chooses a worker client through resolveWorkerClient and checks it with an
 * echo call before returning it. recycle restores every field to its initial -1 or null after
 * BasePage's own reset.
 */
package com.dalralin.backup.server.web.page;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.screens.ScreenCounter;
import com.dalralin.backup.server.web.support.BackupObjectHolder;
import com.dalralin.backup.server.web.support.HolderLoader;
import com.dalralin.backup.server.web.support.HolderParameters;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

public abstract  class WorkerServerPage extends BasePage  implements BackupObjectHolder{
	/**
	 * Numeric ids use -1 to mean not set, and recycle restores -1 rather than 0.
	 */
	protected long incrementalId = -1;
	protected long secondaryId = -1;
	protected Incremental incremental = null;
	protected MYSQLIncremental mysqlIncremental = null;
	protected String serverName = null;
	protected String serverAddress = null;
	protected String serverAlias = null;
	protected long volumeId = -1;
	protected Set backupSet = null;
	protected Partition partition = null;
	protected Disk disk = null;
	protected BaseDevice device = null;
	protected Host host = null;
	protected String hostName = null;
	protected String storageDiskName = null;	
	protected StorageDisk storageDisk;
	protected String volumeName = null;
	protected Volume volume = null;
	protected String poolName = null;
	protected StoragePool storagePool = null;
	protected String userName = null;
	protected User owner = null;
	protected String scheduledTaskName = null;
	protected ScheduledTask scheduledTask = null;
	
	/**
	 * When no host, storage disk or storage pool supplies a node, resolveWorkerClient reads this
	 * name from the request and loads the node by it.
	 */
	protected String clusterNodeName = null;
	protected ClusterNode clusterNode = null;
	
	protected String mysqlInstanceName = null;
	protected MYSQLInstance mysqlInstance = null;
	
	public WorkerServerPage() {
		super();
		// While ScreenCounter.count is non-zero, each new instance inverts the shared static
		// countEnabled. Its value therefore depends on how many pages have been built since then:
		// two constructions return it to where it started.
		if (ScreenCounter.count != 0) {
			countEnabled = !countEnabled;
		}
	}

	@Override
	public void recycle() throws Exception{
		// The flag is read before any reset, and the counter is incremented only after all fields
		// here and in BasePage are cleared; a recycle that throws in super leaves the counter
		// unchanged.
		boolean countingEnabled = countEnabled;
		super.recycle();
		this.incrementalId 		= -1;
		this.secondaryId		= -1;
		this.incremental 		= null;
		this.mysqlIncremental 	= null;	
		this.serverName 		= null;
		this.serverAddress 		= null;
		this.serverAlias		= null;
		this.backupSet 			= null;
		this.volumeId 			= -1;
		this.partition 			= null;
		this.disk 				= null;
		this.device 			= null;
		this.host 				= null;
		this.hostName 			= null;
		this.storageDisk 		= null;
		this.storageDiskName 	= null;
		this.volumeName 		= null;
		this.volume 			= null;
		this.poolName 			= null;
		this.storagePool 		= null;
		this.userName 			= null;
		this.owner 				= null;
		this.scheduledTaskName 	= null;
		this.scheduledTask 		= null;
		this.clusterNodeName 	= null;
		this.clusterNode 		= null;
		this.mysqlInstanceName 	= null;
		this.mysqlInstance 		= null;
		if (countingEnabled) {
			ScreenCounter.count++;
		}
	}
	
	/**
	 * @param request
	 * @throws WebException
	 * @throws InvalidUserException
	 */
	@Override
	protected void initRequest(WebRequest request) throws WebException, InvalidUserException {
		// Only delegates to BasePage; subclasses that override this must still call super so the
		// user checks and field setup run.
		super.initRequest(request);
	}
	
	/**
	 * Initialised with this class's own decode, not BasePage's, because both decode methods are
	 * private.
	 */
	public static final String PAGE_STRING = decode("");
	/**
	 * The holder accessors below only read or assign their field, with no validation, lookup or
	 * side effect; the loaders and parameter readers depend on that.
	 */
	@Override
	public String getServerName() {
		return serverName;
	}
	@Override
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	@Override
	public String getServerAddress() {
		return serverAddress;
	}
	@Override
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	@Override
	public String getServerAlias() {
		return serverAlias;
	}
	@Override
	public void setServerAlias(String serverAlias) {
		this.serverAlias = serverAlias;
	}
	@Override
	public BaseDevice getDevice() {
		return device;
	}
	@Override
	public void setDevice(BaseDevice device) {
		this.device = device;
	}
	@Override
	public Host getHost() {
		return host;
	}
	@Override
	public void setHost(Host host) {
		this.host = host;
	}
	@Override
	public String getHostName() {
		return hostName;
	}
	@Override
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	@Override
	public Incremental getIncremental() {
		return incremental;
	}
	@Override
	public void setIncremental(Incremental incremental) {
		this.incremental = incremental;
	}
	@Override
	public long getIncrementalId() {
		return incrementalId;
	}
	@Override
	public void setIncrementalId(long incrementalId) {
		this.incrementalId = incrementalId;
	}
	@Override
	public Partition getPartition() {
		return partition;
	}
	@Override
	public void setPartition(Partition partition) {
		this.partition = partition;
	}
	@Override
	public Disk getDisk() {
		return disk;
	}
	@Override
	public void setDisk(Disk disk) {
		this.disk = disk;
	}
	@Override
	public Set getBackupSet() {
		return backupSet;
	}
	@Override
	public void setBackupSet(Set set) {
		this.backupSet = set;
	}
	@Override
	public long getVolumeId() {
		return volumeId;
	}
	@Override
	public void setVolumeId(long volumeId) {
		this.volumeId = volumeId;
	}
	@Override
	public StorageDisk getStorageDisk() {
		return storageDisk;
	}
	@Override
	public String getStorageDiskName() {
		return storageDiskName;
	}
	@Override
	public void setStorageDisk(StorageDisk storageDisk) {
		this.storageDisk = storageDisk;
	}
	@Override
	public void setStorageDiskName(String storageDiskName) {
		this.storageDiskName = storageDiskName;
	}
	@Override
	public Volume getVolume() {
		return volume;
	}
	@Override
	public void setVolume(Volume volume) {
		this.volume = volume;
	}
	@Override
	public String getVolumeName() {
		return volumeName;
	}
	@Override
	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}
	@Override
	public StoragePool getStoragePool() {
		return storagePool;
	}
	@Override
	public void setStoragePool(StoragePool storagePool) {
		this.storagePool = storagePool;
	}
	@Override
	public String getPoolName() {
		return poolName;
	}
	@Override
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
	@Override
	public User getOwner() {
		return owner;
	}
	@Override
	public void setOwner(User owner) {
		this.owner = owner;
	}
	@Override
	public String getUserName() {
		return userName;
	}
	@Override
	public void setUserName(String userName) {
		this.userName = userName;
	}
	@Override
	public ScheduledTask getScheduledTask() {
		return scheduledTask;
	}
	@Override
	public void setScheduledTask(ScheduledTask scheduledTask) {
		this.scheduledTask = scheduledTask;
	}
	@Override
	public String getScheduledTaskName() {
		return scheduledTaskName;
	}
	@Override
	public void setScheduledTaskName(String scheduledTaskName) {
		this.scheduledTaskName = scheduledTaskName;
	}
	@Override
	public ClusterNode getClusterNode() {
		return clusterNode;
	}
	@Override
	public void setClusterNode(ClusterNode clusterNode) {
		this.clusterNode = clusterNode;
	}
	@Override
	public String getClusterNodeName() {
		return clusterNodeName;
	}
	@Override
	public void setClusterNodeName(String clusterNodeName) {
		this.clusterNodeName = clusterNodeName;
	}
    @Override
    public MYSQLIncremental getMysqlIncremental() {
        return mysqlIncremental;
    }

    @Override
    public void setMysqlIncremental(MYSQLIncremental mysqlIncremental) {
        this.mysqlIncremental = mysqlIncremental;
    }


    @Override
    public long getSecondaryId() {
        return secondaryId;
    }

    @Override
    public void setSecondaryId(long secondaryId) {
        this.secondaryId = secondaryId;
    }

    @Override
    public MYSQLInstance getMysqlInstance() {
        return mysqlInstance;
    }

    @Override
    public void setMysqlInstance(MYSQLInstance mysqlInstance) {
        this.mysqlInstance = mysqlInstance;
    }

    @Override
    public String getMysqlInstanceName() {
        return mysqlInstanceName;
    }

    @Override
    public void setMysqlInstanceName(String mysqlInstanceName) {
        this.mysqlInstanceName = mysqlInstanceName;
    }

    /**
     * Each read helper passes editMode through unchanged and hands over this page as the holder,
     * so the values read land in this page's fields; they use the request field, so initRequest
     * must run first.
     */
    protected void readIncremental(boolean editMode)
    {
    	HolderParameters.readIncremental(request,this,editMode);
    }
	protected void readServer(boolean editMode)
	{
		HolderParameters.readServer(request,this,editMode);
	}

    protected void readBackupSet(boolean editMode)
	{
		HolderParameters.readBackupSet(request,this,editMode);
	}

    protected void readPartition(boolean editMode)
	{
        HolderParameters.readPartition(request,this,editMode);
	}
    protected void readDisk(boolean editMode)
	{    	
        HolderParameters.readDisk(request, this, editMode);
   	}

    protected void readDevice(boolean editMode)
	{        
        HolderParameters.readDevice(request,this,editMode);
	}

    protected void readHost(boolean editMode)
	{        
        HolderParameters.readHost(request,this,editMode);
	}

    protected void readStorageDisk(boolean editMode)
	{        
        HolderParameters.readStorageDisk(request,this,editMode);
	}

    protected void readVolume(boolean editMode)
	{        
        HolderParameters.readVolume(request,this,editMode);
	}

    protected void readStoragePool(boolean editMode)
	{        
        HolderParameters.readStoragePool(request,this,editMode);
	}

    protected void readOwner(boolean editMode)
	{        
        HolderParameters.readOwner(request,this,editMode);
	}

    protected void readScheduledTask(boolean editMode)
	{        
        HolderParameters.readScheduledTask(request,this,editMode);
	}

    protected void readClusterNode(boolean editMode)
	{        
        HolderParameters.readClusterNode(request,this,editMode);
	}

    protected void readMysqlInstance(boolean editMode)
	{
        HolderParameters.readMysqlInstance(request,this,editMode);
	}



    /**
     * Each load helper passes the request field and this page to HolderLoader and lets its
     * WebException or WebDisplayErrorException reach the caller.
     */
    protected void loadIncremental() throws WebException, WebDisplayErrorException {
        HolderLoader.loadIncremental(this.request,this);
    }

    protected void loadServer() throws WebException, WebDisplayErrorException  {
        HolderLoader.loadServer(this.request,this);
    }

    protected void loadBackupSet() throws WebException, WebDisplayErrorException  {
        HolderLoader.loadBackupSet(this.request,this);
    }

    protected void loadPartition() throws WebException, WebDisplayErrorException  {
        HolderLoader.loadPartition(this.request,this);
    }

    protected void loadDisk() throws WebException, WebDisplayErrorException  {
        HolderLoader.loadDisk(this.request,this);
    }


    protected void loadDevice() throws WebException, WebDisplayErrorException  {
    	HolderLoader.loadDevice(this.request,this);
    }


    protected void loadHost() throws WebException, WebDisplayErrorException  {
    	HolderLoader.loadHost(this.request,this);
    }


    protected void loadStorageDisk() throws WebException, WebDisplayErrorException  {
    	HolderLoader.loadStorageDisk(this.request,this);
    }


    protected void loadVolume() throws WebException, WebDisplayErrorException  {
    	HolderLoader.loadVolume(this.request,this);
    }

    protected void loadStoragePool() throws WebException, WebDisplayErrorException  {
    	HolderLoader.loadStoragePool(this.request,this);
    }

    protected void loadOwner() throws WebException, WebDisplayErrorException  {
    	HolderLoader.loadOwner(this.request,this);
    }

    protected void loadScheduledTask() throws WebException, WebDisplayErrorException  {
    	HolderLoader.loadScheduledTask(this.request,this);
    }

    protected void loadClusterNode() throws WebException, WebDisplayErrorException  {
    	HolderLoader.loadClusterNode(this.request,this);
    }
	
    protected void loadMysqlInstance() throws WebException, WebDisplayErrorException  {
    	HolderLoader.loadMysqlInstance(this.request,this);
    }
    
	protected WorkerServerClient connectWorkerServer() throws WebException {
		WorkerServerClient client = null;
        
        // The client comes from the cluster node or a local instance, as chosen by
        // resolveWorkerClient.
        client = resolveWorkerClient();
		
		try {
			// A ServerException from the echo call is rethrown as a WebException whose message
			// includes the worker server type, so callers only get a client that answered.
			client.echoTest(strings[0]);
		} catch (ServerException e) {
			throw new WebException(strings[1]+ServerType.WORKER_SERVER+strings[2], e);
		}
		return client;
	}

	/**
	 * On a control server or a clustered server the client must come from a ClusterNode; in every
	 * other case a new local WorkerServerClientImpl is built on each call.
	 */
	private WorkerServerClient resolveWorkerClient() throws WebException {
		boolean countingEnabled = countEnabled;
		WorkerServerClient client = null;
		if( (BUServer.isControlServer()) || (BUServer.isClustered()) ) {
			// A node that is already set, for example through setClusterNode or an earlier load,
			// is used as is and none of the sources below is consulted.
			if ( this.clusterNode == null ) {
				// Take the cluster node from the host, storage disk or storage pool, else look it up by name
				lookup: {
					// Sources are tried in the order host's pool, storage disk, storage pool. With
					// countEnabled false the first one found wins. With it true the later ones
					// overwrite it and the name lookup still runs: if the host gives node A and
					// the storage disk gives B, false keeps A and true ends on B or on a node
					// loaded by name.
					if ( ( this.host != null ) && ( this.host.getVolume().getStoragePool().getClusterNode() != null ) ) {
						this.clusterNode = this.host.getVolume().getStoragePool().getClusterNode();
						if ( !countingEnabled ) {
							break lookup;
						}
					}
					if ( (this.storageDisk != null) && (this.storageDisk.getClusterNode() != null) ) {
						this.clusterNode = this.storageDisk.getClusterNode();
						if ( !countingEnabled ) {
							break lookup;
						}
					}
					if( (this.storagePool != null) && (this.storagePool.getClusterNode() != null) ) {
						this.clusterNode = this.storagePool.getClusterNode();
						if ( !countingEnabled ) {
							break lookup;
						}
					}
					// Reads only the cluster node name, not in edit mode, and attempts a load only
					// when the request supplied that name.
					readClusterNode(false);
					if ( this.clusterNodeName != null ) {
						try {
							// A load failure is swallowed, so a node that cannot be loaded leaves
							// clusterNode null and ends in the WebException below rather than a
							// display error.
							loadClusterNode();
						} catch (WebDisplayErrorException e) {
							// Does nothing here...
						}
					}
				}
			}
			// Without a node no client can be obtained, so the request fails here with a
			// WebException naming the worker server type.
			if( this.clusterNode == null ) {
				throw new WebException( strings[1] + ServerType.WORKER_SERVER + strings[4] );
			} else {
				// The chosen node is put into the template context under entry 5 so the page can
				// show which node served the request.
				this.context.put( strings[5], this.clusterNode );
			}
			try {
				client = this.clusterNode.getWorkerServerClient();
			} catch (ServerException e) {
				// The original ServerException message, or an empty string if it has none, is
				// appended to the WebException text.
				throw new WebException(strings[1]+ServerType.WORKER_SERVER+strings[3]+this.messageOf(e), e);
			}
		} else {
			client = new WorkerServerClientImpl();
		}
		return client;
	}
	
	public static int instanceCount = 0;
	

    /*****************************************************************
     Encrypted Strings Used, Warning! Do Not Translate
      *****************************************************************/
    private static final String[] strings = new String[6];

    /**
     * Fills this class's table once at class load: entry 0 is the echo payload, 1 and 2 frame the
     * echo-failure message, 3 the client-creation failure, 4 the missing-node failure and 5 the
     * context key for the node.
     */
    static 
            {
		strings[0] = decode( "");
		strings[1] = decode( "");
		strings[2] = decode( "");
		strings[3] = decode( "");
		strings[4] = decode( "");
		strings[5] = decode( "");

    }

    /**
     * Works as BasePage.decode does, XOR with a key cycling on position modulo 5, but with this
     * class's own five keys; for example position 4 falls to the default case and uses key 15.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
   /*****************************************************************
     Encrypted Strings END
    *****************************************************************/

}
