/*
 * Runs control-server requests: permission-checked tasks on a host, queued tasks, agent login
 * checks over a socket, allow-list pushes, key and property lookups, and a cluster-wide disk test.
 * The synchronous task methods share one sequence: check permissions and host init, build a
 * TaskRun for a new Task, save it, attach it to the task, run the task in the calling thread and
 * return the run. The queued variants pass the task to the crontab client and return the id it
 * gives back. Messages and property names are read by index from the static strings table, which
 * is filled once when the class loads.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerPropertyConfig;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.net.AgentMessage;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;
import com.dalralin.backup.server.properties.PropertyConfigurator;
import com.dalralin.backup.server.task.AsyncGetPartitionsListTask;
import com.dalralin.backup.server.task.EchoTestTask;
import com.dalralin.backup.server.task.GetPartitionsListTask;
import com.dalralin.backup.server.task.MYSQLDiscovoeryTask;
import com.dalralin.backup.server.task.SendServerAllowListTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.devicediscovery2.GetDeviceListTask;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeyUtil;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebException;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class ControlServerClientImpl implements ControlServerClient {
	/**
	 * Decoded text read by fixed index throughout the class; reordering entries changes every
	 * message and property name that depends on them.
	 */
	private static final String[] strings;
	private static Logger logger = Logger.getLogger(ControlServerClientImpl.class.getName());
	
	static {
		// encoded message and property name strings, decoded once when the class loads
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		// Decodes every entry once when the class loads, so instance methods only ever read
		// decoded, interned values.
		for(int index = 0; index < encoded.length; index++){
			strings[index] = decodeString(encoded[index]);
		}
	}
	
	/**
	 * XORs each char with one of five keys picked by its position modulo 5, cycling through them;
	 * for example, position 7 uses the key for 7 % 5 = 2, which is 23. Because XOR is its own
	 * inverse, applying it twice gives back the input.
	 */
	private static String decodeString(String value){
		char[] chars = value.toCharArray();
		for(int index = 0; index < chars.length; index++){
			int key;
			switch(index % 5){
				case 0:
					key = 69;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 23;
					break;
				case 3:
					key = 120;
					break;
				default:
					key = 45;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	@Override
	public TaskRun echoTest(User user, Host host) throws ServerException {
		TaskRun tr;
		TaskRun theTaskRun = null;
		// Both checks throw before any TaskRun is saved, so a rejected call leaves no run record
		// behind.
		if(!user.hasAnyPermissionsOnHost(host)){
			throw new ServerException(strings[3]);
		}
		if(!host.isHostInitDone()) {
			throw new ServerException(strings[37]);
		}
		Task task = new EchoTestTask();
		// Every synchronous task in this class builds its TaskRun with these same trailing
		// arguments; only the Task differs.
		tr = new TaskRun(host, task, task.getTaskDescription(), 2, strings[2]);
		tr.setRunBy(user.getUsername());
		try {
			// Saving comes before setTaskRun and run, so a failed save ends the call before the
			// task starts.
			tr.save();
		} catch (OMException e1) {
			throw new WebException(strings[0], e1);
		}
		
		task.setTaskRun(tr);
		// run executes in the caller's thread; the returned TaskRun carries whatever state the
		// task left on it.
		task.run();
		theTaskRun = tr;
		return theTaskRun;
	}
	
	
	@Override
	public TaskRun GetPartitionsList(User user, Host host) throws ServerException {
		TaskRun tr;
		TaskRun theTaskRun = null;
		if(!user.hasAnyPermissionsOnHost(host)){
			throw new ServerException(strings[3]);
		}
		// Same sequence as echoTest, but it uses its own message indexes for an uninitialized host
		// and for a failed save.
		if(!host.isHostInitDone()) {
			throw new ServerException(strings[31]);
		}
		Task task = new GetPartitionsListTask();
		tr = new TaskRun(host, task, task.getTaskDescription(), 2, strings[2]);

		tr.setRunBy(user.getUsername());
		try {
			tr.save();
		} catch (OMException e1) {
			throw new WebException(strings[30], e1);
		}
		
		task.setTaskRun(tr);
		task.run();
		theTaskRun = tr;
		return theTaskRun;
	}
	@Override
	public TaskRun GetDeviceList(User user, Host host) throws ServerException {
		TaskRun tr;
		TaskRun theTaskRun = null;
		if(!user.hasAnyPermissionsOnHost(host)){
			throw new ServerException(strings[3]);
		}
		// Uses the same message indexes as GetPartitionsList.
		if(!host.isHostInitDone()) {
			throw new ServerException(strings[31]);
		}
		Task task = new GetDeviceListTask();
		tr = new TaskRun(host, task, task.getTaskDescription(), 2, strings[2]);

		tr.setRunBy(user.getUsername());
		try {
			tr.save();
		} catch (OMException e1) {
			throw new WebException(strings[30], e1);
		}
		
		task.setTaskRun(tr);
		task.run();
		theTaskRun = tr;
		return theTaskRun;
	}
	
	@Override
	public long spawnAsyncGetDeviceList(User user, Host host)throws ServerException{
		// Delegates with a null alternate hostname.
		return spawnAsyncGetDeviceList(user, host, null);
	}
	@Override
	public long spawnAsyncGetDeviceList(User user, Host host, String alternateHostname)throws ServerException{
		long result = -1;
		if(!user.hasAnyPermissionsOnHost(host)){
			throw new ServerException(strings[3]);
		}
		
		GetDeviceListTask theTask = new GetDeviceListTask();
		// Unlike the synchronous variant, there is no host-init check here; the task is queued
		// with the caller's username, and the method returns the id from newTask.
		theTask.setAltHostname(alternateHostname);
		result = CrontabClientFactory.getCrontabClient().newTask(host, theTask, null, user.getUsername(), null);
		return result;
	}
	
	@Override
	public long spawnAsyncGetPartitionsList(User user, Host host)throws ServerException{
		return spawnAsyncGetPartitionsList(user, host, null);
	}
	@Override
	public long spawnAsyncGetPartitionsList(User user, Host host, String alternateHostname)throws ServerException{
		long result = -1;
		if(!user.hasAnyPermissionsOnHost(host)){
			throw new ServerException(strings[3]);
		}
		
		// The queued path uses AsyncGetPartitionsListTask, a different class from the synchronous
		// GetPartitionsListTask.
		AsyncGetPartitionsListTask theTask = new AsyncGetPartitionsListTask();
		theTask.setAltHostname(alternateHostname);
		result = CrontabClientFactory.getCrontabClient().newTask(host, theTask, null, user.getUsername(), null);
		return result;
	}
	
	@Override
	public TaskRun MYSQLDiscovery(User user, Host host, MYSQLInstance instance) throws ServerException {
		TaskRun tr;
		TaskRun theTaskRun = null;
		// Requires permission level 4 on the host rather than any permission.
		if(!user.hasPermissionsOnHost(host, 4)){
			throw new ServerException(strings[3]);
		}
		if(!host.isHostInitDone()) {
			throw new ServerException(strings[1]);
			
		}
		Task task = new MYSQLDiscovoeryTask(instance);
		tr = new TaskRun(host, task, task.getTaskDescription(), 2, strings[2]);
		
		tr.setRunBy(user.getUsername());
		try {
			tr.save();
		} catch (OMException e1) {
			throw new WebException(strings[0], e1);
		}
		
		task.setTaskRun(tr);
		task.run();
		
		theTaskRun = tr;
		return theTaskRun;
	}
	
	
	
	/**
	 * Checks a user's password through the host's agent and copies the reply onto u: auth flag,
	 * uid, gid and user directories.
	 */
	@Override
	public CPUser authorizeCPUser(CPUser u, String password) throws ServerException{
		long uid = -1, gid = -1, numDirs;
		long reply;
		int i;
		boolean auth = false;
		AgentSocket as = null;
		String username = u.getUsername();
		Host host = u.getHost();
		AgentMessage m;
		CPUserDir[] dirs = null;
		CPUserDir d = null;
		as = null;
		try{
			
			as = new AgentSocket(host);
			as.setProgress(10000);
			as.requireVersion(65540L);
			m = new AgentMessage(as);
			
			m.reset();
			// The request is a fixed opcode followed by length-prefixed username and password
			// bytes in the platform default charset. The reply must be read in order: reply code,
			// auth flag, uid, gid, directory count, then four strings per directory.
			m.writeInt(3790074094L);
			m.writeInt(username.getBytes().length);
			m.writeBytes(username.getBytes());
			m.writeInt(password.getBytes().length);
			m.writeBytes(password.getBytes());
			
			m.flush();
			m.receive();
			
			reply = m.readInt();
			auth = m.readBoolean();
			uid = m.readInt();
			gid = m.readInt();
			numDirs = m.readInt();
			// Rejects a negative count before the loop runs.
			if(numDirs < 0 || numDirs > Integer.MAX_VALUE){
				throw new ServerException("Invalid directory count: " + numDirs);
			}
			List<CPUserDir> dirList = new ArrayList<CPUserDir>();
			i = 0;
			while(i < numDirs){
				String path = m.readString();
				String mountpoint = m.readString();
				String label = m.readString();
				String account = m.readString();
				d = new CPUserDir(path,mountpoint,label,account);
				dirList.add(d);
				i++;
			}
			dirs = dirList.toArray(new CPUserDir[dirList.size()]);
			if(auth){
				// A login is logged at info level either way; the reply code, uid and gid are
				// logged only when debug is on.
				logger.info(strings[5] + username + strings[8] + host + strings[4]);
				if(logger.isDebugEnabled()){
					logger.debug(strings[7] + reply);
					
					logger.debug(strings[10] + uid);
					logger.debug(strings[6] + gid);
				}
			}else{
				logger.info(strings[5] + username + strings[8] + host + strings[9]);
			}
			
			
		}catch(CryptoException e){
			// Only CryptoException is wrapped here; other exceptions pass through unchanged.
			throw new ServerException(e);
		}finally{
			// Disconnects in finally, so the socket is closed on success and on every exception.
			if(as != null){
				as.disconnect();
			}
		}
		// u is updated only after the exchange completes; if an exception is thrown, u keeps its
		// previous values.
		u.setAuthOK(auth);
		u.setUid(uid);
		u.setGid(gid);
		u.setUserDirs(dirs);
		return u;
	}
	
	@Override
	public int sendServerAllowListToAgent(Host host) throws ServerException{			
		
		// Does nothing and returns 0 unless this server is the control server.
		if(!BUServer.isControlServer()){
			return 0;
		}
		TaskRun tr;
		TaskRun theTaskRun = null;
		
		Task task = new SendServerAllowListTask();
		tr = new TaskRun(host, task, task.getTaskDescription(), 2, strings[2]);
		try {
			tr.save();
		} catch (OMException e1) {
			throw new ServerException(strings[22], e1);
		}
		
		task.setTaskRun(tr);
		task.run();
		
		theTaskRun = tr;		
		// A run that has not finished after the synchronous run counts as a failure.
		if(! theTaskRun.isFinished()){
			throw new ServerException(strings[21]);
		}
		
		return 0;
	}
	
	@Override
	public int sendServerAllowListToAgent(Host host, UUID uuid) throws ServerException{			
		if(!BUServer.isControlServer()){
			return 0;
		}
		TaskRun tr;
		TaskRun theTaskRun = null;
		// Same as the other overload, except that the uuid is passed to the task.
		Task task = new SendServerAllowListTask(uuid);
		tr = new TaskRun(host, task, task.getTaskDescription(), 2, strings[2]);
		try {
			tr.save();
		} catch (OMException e1) {
			throw new ServerException(strings[22], e1);
		}
		
		task.setTaskRun(tr);
		task.run();
		
		theTaskRun = tr;
		
		if(! theTaskRun.isFinished()){
			throw new ServerException(strings[21]);
		}
		
		return 0;
	}
	
	@Override
	public PublicKey getControlServerPublicKey()throws ServerException{
		try {
			return CryptoKeyUtil.getKeyPair().getPublic();
		} catch (CryptoException e) {
			String msg = e.getMessage();
			// A null message is replaced, so the appended text does not read "null".
			if(msg == null){
				msg = "";
			}

			throw new ServerException(strings[20]+msg,e);
		}
	}
	@Override
	public String getControlServerServerAllowIP()throws ServerException{
		return ServerPropertyConfig.getSystemProperty();
	}
	
	@Override
	public String getControlServerPublicKeyAsString()throws ServerException{
		try {
			// getControlServerPublicKey already converts its CryptoException, so this catch only
			// sees errors from publicKeyToString.
			return CryptoKeyUtil.publicKeyToString(getControlServerPublicKey());
		} catch (CryptoException e) {
			String msg = e.getMessage();
			if(msg == null){
				msg = "";
			}

			throw new ServerException(strings[20]+msg,e);
		}
	}
	
	

	
	
	@Override
	public int testNativeDiskAccess(String altRoot) throws ServerException{
		
		
		// On a worker server only the local worker client is asked; otherwise every worker node in
		// the cluster is tested.
		if(BUServer.isWorkerServer()){
			
			WorkerServerClient client = new WorkerServerClientImpl();
			
			boolean accessible = client.isNativeDiskAccessible(altRoot);
			if(accessible){
				return 0;
			}
			throw new ServerException(strings[36]);
		}
		
		
		Random r = new Random();
		// Random value written in base 36 as the test file content; for example, 35 becomes "z".
		long uuid = Math.abs((long)r.nextLong());
		
		String fileContent = Long.toString(uuid, 36);
		String fileName = altRoot + strings[34];
		
		if(logger.isDebugEnabled()){
			logger.debug(strings[32]+fileContent);
		}
		
		StringBuffer buff = new StringBuffer();
		
		
		WorkerServerClient client;
		ClusterNode localClusterNode = null;
		Records rows = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE);
		// First pass: collects the host names of nodes that report native disk access disabled.
		// Nodes whose client throws ServerException are skipped without a message.
		for (ClusterNode clusterNode : (List<ClusterNode>) rows) {
			try{
				client = clusterNode.getWorkerServerClient();
				
				if(!client.isNativeDiskAccessible(altRoot)){
					// Node has disabled native disk access.
					if(buff.length() > 0){
						buff.append(strings[35]);
					}
					StringBuffer errMessage = new StringBuffer();
					errMessage.append(clusterNode.getHostName()+""+strings[33]);
					buff.append(errMessage.toString());
					continue;
				}
			}catch(ServerException e){
				// skip to the next node.
				continue;
			}
		}
		
		// Second pass: the first accessible node writes the file and every later node checks for
		// the same name and content, so each must see what the first wrote. Any failure adds that
		// node's host name and error to buff.
		for (ClusterNode clusterNode : (List<ClusterNode>) rows) {
			try{
				client = clusterNode.getWorkerServerClient();
				if(!client.isNativeDiskAccessible(altRoot)){
					// Node has disabled native disk access.
					continue;
				}
				if(localClusterNode == null){
					client.writeTestFile(fileName, fileContent);
					localClusterNode = clusterNode;
				}else{
					client.checkTestFile(fileName, fileContent);
				}
			}catch(Exception e){
				buff.append(clusterNode.getHostName()+""+e.getMessage()+"\n");
			}

		}
		
		try{
			// Deletes the file through the node that wrote it; if no node could write, nothing is
			// deleted.
			if(localClusterNode != null){
				client = localClusterNode.getWorkerServerClient();
				client.deleteTestFile(fileName);
			}
		}catch(Exception e){
			buff.append(localClusterNode.getHostName()+""+e.getMessage()+"\n");
		}
		
		// Any collected message fails the whole call, and the exception text holds every message
		// gathered.
		if(buff.length() > 0){
			throw new ServerException(buff.toString());
		}

		return 0;
	}
	
	@Override
	public ClusterNodeStatus getClusterNodeStatus(ClusterNode cn) throws ServerException{
		return ClusterMonitor.getInstance().getClusterNodeStatus(cn);
	}
	
	@Override
	public int getSystemDefaultRemotePort()throws ServerException{
		// System property with a default of 1167 when it is unset or not an integer.
		return Integer.getInteger(strings[19],Integer.valueOf(1167));
	}
	
	@Override
	public int getSystemDefaultTimeout()throws ServerException{
		// Same lookup with a default of 120.
		return Integer.getInteger(strings[11], Integer.valueOf(120)).intValue();
	}
	@Override
	public String getWebServerURL() throws ServerException {
		
		// Boolean.getBoolean is true only when the property equals "true", ignoring case. If both
		// flags are set, the SSL branch wins. Returns null when neither is set.
		boolean web = Boolean.getBoolean(strings[29]);
		
		boolean ssl = Boolean.getBoolean(strings[24]);
		if(!web && !ssl){
			return null;
		}
		
		String server = System.getProperty(strings[12]);
		String protocol = null;
		int port = -1;
		int defaultPort = -1;
		if(ssl){
			protocol = strings[27];
			port = Integer.getInteger(strings[26], 443);
			defaultPort = 443;
		}else{
			protocol = strings[28];
			port = Integer.getInteger(strings[23], 80);
			defaultPort = 80;
		}
		
		String url = protocol + strings[25] + server;
		
		// The port is appended only when it differs from the protocol default; for example, SSL on
		// 443 leaves the URL without a port, while 8443 adds it.
		if(port != defaultPort){
			url = url + "" + port;
		}
		
		return url;
	}
	
	@Override
	public Hashtable updateControlServerServerAllowIP(String textVal)throws ServerException{
		// Updates the option through its property config section and collects the outcome in the
		// returned table; if the section is missing, the table gets a message under the option
		// name instead.
		Hashtable result = new Hashtable();
		PropertyConfig pc = PropertyConfigurator.getPropertyConfig(strings[17]);
		if(pc != null){
			pc.updateConfigOption(strings[18], textVal,result);
			
		}else{

			result.put(strings[18], strings[13]);
		}
		return result;
	}
	
	@Override
	public Hashtable updateWebServerHostName(String hostname) throws ServerException{
		Hashtable result = new Hashtable();
		PropertyConfig pc = PropertyConfigurator.getPropertyConfig(strings[14]);
		if(pc != null){
			pc.updateConfigOption(strings[12], hostname,result);
			
		}else{

			result.put(strings[12], strings[13]);
		}
		return result;
	}
	
	@Override
	public Hashtable updateControlServerClusterServerAllowIP(String textVal )throws ServerException{
		Hashtable result = new Hashtable();
		PropertyConfig pc = PropertyConfigurator.getPropertyConfig(strings[16]);
		if(pc != null){
			pc.updateConfigOption(strings[15], textVal,result);
			
		}else{

			result.put(strings[15], strings[13]);
		}
		return result;
	}
	
	@Override
	public boolean requiredPropertiesMustBeSet()throws ServerException{
		String val = null;
		
		// Returns true as soon as a required property is missing or blank; the third property is
		// required only on the control server.
		val = System.getProperty(strings[18], null);
		if(val == null || val.trim().length() == 0){
			return true;
		}
		
		val = System.getProperty(strings[12], null);
		if(val == null || val.trim().length() == 0){
			return true;
		}
		
		if(BUServer.isControlServer()){
			val = System.getProperty(strings[15], null);
			if(val == null || val.trim().length() == 0){
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public ConfigOption getConfigOption(String name, String section) throws ServerException, OMNotFoundException{
		return PropertyConfigurator.getConfigOption(name, section);
	}

	@Override
	public double getMinMaxFreeSpace() throws ServerException{
		// Property values are read as percentages, so a value of 5 returns 0.05.
		return Long.getLong(strings[39], 0L).longValue()/100.0;
	}
	
	@Override
	public double getDefaultMaxFreeSpace(){
		return Long.getLong(strings[38], 5L).longValue()/100.0;
	}
}
