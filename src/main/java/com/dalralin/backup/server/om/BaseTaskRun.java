/*
 * Holds one task run's state (host, scheduled task, cluster node, status, progress and times) and
 * saves it through a peer client from PeerClientFactory. Each related object is kept as a cached
 * reference and also as an ID with a has-flag. Getters load the object by ID the first time it is
 * needed, and setters keep the reference, ID and flag in step. Setters of saved fields mark the
 * object modified, and save() takes the ID the datastore returns and clears the new and modified
 * flags.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.Date;

import org.apache.log4j.Logger;

public class BaseTaskRun extends BaseObject{
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(BaseTaskRun.class.getName());

	/**
	 * Sentinel values for progress; runs built by the public constructors start at
	 * NO_PROGRESS_REPORTED.
	 */
	public final static int NO_PROGRESS_REPORTED = -1;  
	public final static int PROGRESS_UNKNOWN = -99;
	public final static int PROGRESS_FINISHED = 100;

	/**
	 * The constructors store whatever runState is passed, and nothing in this class checks it
	 * against these values.
	 */
	public final static int STATE_STARTED  = 0;
	public final static int STATE_FINISHED  = 1;
	public final static int STATE_QUEUED = 2;
	public final static int STATE_ERROR = -1;
	public final static int STATE_CANCELLED = 4;
	public final static int STATE_INTERRUPTED = 8;
	public final static int STATE_WARN = 16;	
	
	/**
	 * Created in init() for every instance and returned by getPeer().
	 */
	public TaskRunPeer peer;

	
	/**
	 * Stays -1 for runs built with the public constructors until save() copies in the ID the
	 * datastore returns.
	 */
	protected long taskRunID;

	protected Host host;
	protected ScheduledTask scheduledTask;
		
	protected String taskName;
	protected String taskDescription;
	protected int runState;
	protected String statusMessage;
	protected int progress;
	protected Date timeStarted;
	protected Date timeEnded;
	
	protected Records logMsgs;
	
	/**
	 * Each ID and its has-flag let a run refer to a related object without holding it; the getters
	 * load the object from the ID while the reference is null.
	 */
	protected UUID hostID;
	protected UUID scheduledTaskID;
	protected boolean hasScheduledTask;
	protected boolean hasHost;
	
	
	protected UUID clusterNodeID;
	protected ClusterNode clusterNode;
	protected boolean hasClusterNode;	
	
	protected Task task;
	
	protected String runBy;
	
	/**
	 * Sets only the ID, so every other field keeps its default; timeStarted is null until
	 * setTimeStarted is called, and toString needs it set.
	 */
	protected BaseTaskRun(final long taskRunID){
		init();
		this.taskRunID = taskRunID;
	}
	/**
	 * The task must be non-null because its name is copied at once. The run is marked as started
	 * now, with no end time and no progress reported. With no scheduled task, scheduledTaskID
	 * keeps its null default.
	 */
	public BaseTaskRun(final Host host, final Task task, final String taskDescription, final int runState, final String statusMessage, final ScheduledTask scheduledTask){
		init();
		this.taskRunID=-1;
		this.host=host;
		this.task = task;
		this.taskName = this.task.getTaskName();
		this.taskDescription=taskDescription;
		this.runState=runState;
		this.statusMessage=statusMessage;
		this.progress=NO_PROGRESS_REPORTED;
		this.timeStarted=new Date();
		this.timeEnded=null;
		this.scheduledTask = scheduledTask;
		if(this.host != null) {
			this.hostID = this.host.getHostID();
			this.hasHost = true;
		}else{
			this.hostID = null;
			this.hasHost = false;
		}
		
		if(this.scheduledTask != null) {
			this.hasScheduledTask = true;
			this.scheduledTaskID = this.scheduledTask.getScheduledTaskID();
		}else{
			this.hasScheduledTask = false;
		}
		
	}
	public BaseTaskRun(final Host host, final Task task, final String taskDescription, final int runState, final String statusMessage){
		this(host, task, taskDescription, runState, statusMessage, null);
	}
	public BaseTaskRun(final Task task, final String taskDescription, final int runState, final String statusMessage){
		this(null, task, taskDescription, runState, statusMessage, null);
	}


	/** This method will always return a subclass of {@link Peer} */
	@Override
	protected Peer getPeer() {
		return peer;
	}
	
	/**
	 * Every constructor calls this first, so peer exists before any field is set; a null logMsgs
	 * makes the first getLogMsgs call fetch the messages.
	 */
	private void init(){
		peer = new TaskRunPeer();
		logMsgs = null;
	}

	@Override
	public String toString(){
		// Host and scheduled task are printed only if already loaded, so no lookup is triggered.
		// timeStarted must be non-null, and timeEnded is added only when set.
		StringBuffer sb = new StringBuffer(Long.toString(taskRunID));
		sb.append("");
		if(host!=null){
			sb.append(host.toString());
		}
		sb.append("");
		if(scheduledTask!=null){
			sb.append(scheduledTask.toString());
		}
		sb.append("");
		sb.append(taskName);
		sb.append("");
		sb.append(taskDescription);
		sb.append("");
		sb.append(Integer.toString(runState));
		sb.append("");
		sb.append(statusMessage);
		sb.append("");
		sb.append(Integer.toString(progress));
		sb.append("");
		sb.append(timeStarted.toString());
		if(timeEnded != null){
			sb.append("");
			sb.append(timeEnded.toString());			
		}
		return sb.toString();
	}

	public Host getHost()throws OMException {
		// Loads only when an ID is known but no object is cached, and the lookup also finds
		// deleted hosts; going through setHost marks the run modified even though only the cache
		// changed.
		if(host == null && hostID != null){
			try {
				setHost(PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPKIncludeDeleted(hostID));
			}catch (OMNotFoundException e) {
				throw new OMException(strings[1], e);
			}
		}
		return host;
	}
	public void setHost(Host host) {
		this.host = host;
		if(this.host != null){
			this.hostID = this.host.getHostID();
			this.hasHost = true;
		}else{
			this.hostID = null;
			this.hasHost = false;
		}
		setModified(true);
	}
	/**
	 * Drops the cached host so the next getHost loads it by the new ID; unlike setHost, it leaves
	 * the modified flag alone.
	 */
	public void setHostID(final UUID hostID){
		if(hostID != null){
			this.hostID = hostID;
			this.hasHost = true;			
		}else{
			this.hasHost = false;
		}
		host=null;
	}

	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
		setModified(true);
	}

	public int getRunState() {
		return runState;
	}
	public void setRunState(int runState) {
		this.runState = runState;
		setModified(true);
	}
	
	public ScheduledTask getScheduledTask()throws OMException{
		// Needs the has-flag as well as the ID, and uses doGetByPK rather than the include-deleted
		// lookup used for hosts.
		if(scheduledTask == null && hasScheduledTask && scheduledTaskID != null){
			try {
				setScheduledTask(PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByPK(scheduledTaskID));				
			}catch (OMNotFoundException e) {
				throw new OMException(strings[4], e);
			}
		}
		return scheduledTask;
	}
	public void setScheduledTask(ScheduledTask scheduledTask){
		this.scheduledTask = scheduledTask;
		if(this.scheduledTask != null) {
			this.scheduledTaskID = this.scheduledTask.getScheduledTaskID();
			this.hasScheduledTask = true;
		}else{
			this.scheduledTaskID = null;
			this.hasScheduledTask = false;
		}
		setModified(true);
	}
	
	protected void setTask(Task task){
		this.task = task;
	}
	public Task getTask()throws OMException{
		// Loaded through the task-run peer client by passing this run, and assigned directly, so
		// loading does not mark the run modified.
		if(task == null){
			try {
				task = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetTaskForTaskRun(this);
			}catch (OMNotFoundException e) {
				throw new OMException(strings[3], e);
			}
		}
		return task;
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
		setModified(true);
	}

	public String getTaskDescription() {
		return taskDescription;
	}
	protected void setTaskDescription(String taskDescription) {
		this.taskDescription = taskDescription;
	}

	public String getTaskName() {
		return taskName;
	}
	protected void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public long getTaskRunID() {
		return taskRunID;
	}
	protected void setTaskRunID(long taskRunID) {
		this.taskRunID = taskRunID;
	}

	public Date getTimeEnded() {
		return timeEnded;
	}
	public void setTimeEnded(Date timeEnded) {
		this.timeEnded = timeEnded;
		setModified(true);
	}

	public Date getTimeStarted() {
		return timeStarted;
	}
	protected void setTimeStarted(Date timeStarted) {
		this.timeStarted = timeStarted;
		setModified(true);
	}
	
	public Records getLogMsgs()throws OMException {
		if(logMsgs == null){
			// Fetched once by taskRunID and then cached, and nothing in this class refreshes it;
			// for a run not yet saved, the ID passed is -1.
			logMsgs = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetTaskLogMsgs(taskRunID);
		}
		return logMsgs;
	}
	public UUID getHostID() {
		return hostID;
	}
	public String getRunBy() {
		return runBy;
	}
	public void setRunBy(String runBy) {
		this.runBy = runBy;
		setModified(true);
	}
	/**
	 * Persists the object to the datastore. Applications should call this method to commit any changes
	 * to the object to the data source. This will not validate that the fields are correct.
	 * @throws OMException if there was a failure persisting the object
	 * 
	 */
	@Override
	public synchronized void save()throws OMException {
		// The datastore returns a run whose ID is taken over here, so a new run gets its generated
		// ID at this point.
		final BaseTaskRun resultTaskRun = (BaseTaskRun)PeerClientFactory.getPeerClientFactory().getPeerClient().doSave(this);
		// A run that was already stored must keep its ID; the assert checks this only when
		// assertions are enabled.
		if( ! isNew() ){
			assert taskRunID == resultTaskRun.getTaskRunID() : taskRunID + strings[2] + resultTaskRun.getTaskRunID();
		}
		
		// The flags are cleared only after doSave returns, so if it throws, the run stays new and
		// modified.
		setTaskRunID(resultTaskRun.getTaskRunID());
		setNew(false);
		setModified(false);
	}
	
	public UUID getScheduledTaskID() {
		return scheduledTaskID;
	}
	/**
	 * Sets the ID and flag together and drops the cached object so getScheduledTask reloads it.
	 */
	public void setScheduledTaskID(final UUID scheduledTaskID) {
		this.scheduledTaskID = scheduledTaskID;
		hasScheduledTask = scheduledTaskID != null;
		scheduledTask = null;
		setModified(true);
	}


	public ClusterNode getClusterNode()throws OMException {
		// Same lazy lookup as getHost; the not-found message is prefixed with
		// ServerType.WORKER_SERVER.
		if(clusterNode == null && clusterNodeID != null){
			try {
				setClusterNode(PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetByPK(clusterNodeID));
			}catch (OMNotFoundException e) {
				throw new OMException(ServerType.WORKER_SERVER + strings[0], e);
			}			
		}
		return clusterNode;
	}
	/**
	 * The ID comes from the node's getServerID(), and a null node clears both the ID and the flag.
	 */
	public void setClusterNode(final ClusterNode node){
		if(node != null){
			clusterNodeID = node.getServerID();
			hasClusterNode = true;
		}else{
			clusterNodeID = null;
			hasClusterNode = false;
		}
		clusterNode = node;
		setModified(true);
	}
	
	public void setClusterNodeID(final UUID nodeID){
		clusterNodeID = nodeID;
		hasClusterNode = nodeID != null;
		clusterNode = null;
		setModified(true);
	}
	public UUID getClusterNodeID(){
		return clusterNodeID;
	}
	
	
	/**
	 * Message texts used above: index 0 for the cluster node lookup, 1 for the host, 2 for the
	 * save assertion, 3 for the task, 4 for the scheduled task.
	 */
	private static final String[] strings;
	
	static {
		strings = new String[]{ decode(""), decode(""), decode(""), decode(""), decode("") };
	}
	
	/** Removes the XOR mask from an encoded string constant. */
	private static String decode(final String encoded){
		// Each character is XORed with one of five keys chosen by its index mod 5, so index 7 uses
		// the case 2 key. XOR undoes itself, so applying the same keys again restores the input;
		// the result is interned.
		final char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int key;
			switch(i % 5){
			case 0:
				key = 43;
				break;
			case 1:
				key = 66;
				break;
			case 2:
				key = 16;
				break;
			case 3:
				key = 25;
				break;
			default:
				key = 122;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
