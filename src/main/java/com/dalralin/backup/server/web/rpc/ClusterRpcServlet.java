/*
 * Serves the cluster's XML-RPC endpoint over HTTP on top of the RpcServlet base class. When the
 * base class asks for the handler mapping, the server's role flags decide which services are
 * exposed, and one authenticator is attached to the mapping. POST requests are logged at debug
 * level and handed to the base class, while GET requests get a fixed reply instead of an RPC call.
 * Fault responses are written by hand from fixed text fragments, with the fault code and message
 * placed between them. Every text constant comes from the static block at the end of the class.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cluster.client.ClusterNodeClient;
import com.dalralin.backup.server.cluster.client.ClusterNodeClientImpl;
import com.dalralin.backup.server.cluster.client.ControlServerClient;
import com.dalralin.backup.server.cluster.client.ControlServerClientImpl;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.cron.client.CrontabClient;
import com.dalralin.backup.server.cron.client.CrontabClientImpl;
import com.dalralin.backup.server.cron.client.HostLockManagerClient;
import com.dalralin.backup.server.cron.client.HostLockManagerClientImpl;
import com.dalralin.backup.server.keycheck.client.KeyCheckClient;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientImpl;
import com.dalralin.backup.server.om.client.BaseDevicePeerClient;
import com.dalralin.backup.server.om.client.BaseDevicePeerClientImpl;
import com.dalralin.backup.server.om.client.ClusterNodePeerClient;
import com.dalralin.backup.server.om.client.ClusterNodePeerClientImpl;
import com.dalralin.backup.server.om.client.DiskPeerClient;
import com.dalralin.backup.server.om.client.DiskPeerClientImpl;
import com.dalralin.backup.server.om.client.HostPeerClient;
import com.dalralin.backup.server.om.client.HostPeerClientImpl;
import com.dalralin.backup.server.om.client.IncrementalPeerClient;
import com.dalralin.backup.server.om.client.IncrementalPeerClientImpl;
import com.dalralin.backup.server.om.client.MYSQLIncrementalPeerClient;
import com.dalralin.backup.server.om.client.MYSQLIncrementalPeerClientImpl;
import com.dalralin.backup.server.om.client.MYSQLInstancePeerClient;
import com.dalralin.backup.server.om.client.MYSQLInstancePeerClientImpl;
import com.dalralin.backup.server.om.client.OMDataFilePeerClient;
import com.dalralin.backup.server.om.client.OMDataFilePeerClientImpl;
import com.dalralin.backup.server.om.client.PartitionPeerClient;
import com.dalralin.backup.server.om.client.PartitionPeerClientImpl;
import com.dalralin.backup.server.om.client.PeerClient;
import com.dalralin.backup.server.om.client.PeerClientImpl;
import com.dalralin.backup.server.om.client.ScheduledTaskPeerClient;
import com.dalralin.backup.server.om.client.ScheduledTaskPeerClientImpl;
import com.dalralin.backup.server.om.client.SetPeerClient;
import com.dalralin.backup.server.om.client.SetPeerClientImpl;
import com.dalralin.backup.server.om.client.StorageDiskPeerClient;
import com.dalralin.backup.server.om.client.StorageDiskPeerClientImpl;
import com.dalralin.backup.server.om.client.StoragePoolPeerClient;
import com.dalralin.backup.server.om.client.StoragePoolPeerClientImpl;
import com.dalralin.backup.server.om.client.TaskRunPeerClient;
import com.dalralin.backup.server.om.client.TaskRunPeerClientImpl;
import com.dalralin.backup.server.om.client.UserHostPermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserHostPermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.UserPeerClient;
import com.dalralin.backup.server.om.client.UserPeerClientImpl;
import com.dalralin.backup.server.om.client.UserUserPermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserUserPermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.UserVolumePermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserVolumePermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.VolumePeerClient;
import com.dalralin.backup.server.om.client.VolumePeerClientImpl;
import com.dalralin.backup.server.web.rpc.test.Echo;
import com.dalralin.backup.server.web.rpc.test.EchoImpl;
import com.dalralin.backup.server.web.screens.ScreenCounters.ScreenCounter;
import com.dalralin.util.xmlrpc.RpcHandlerMapping;
import com.dalralin.util.xmlrpc.RpcServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

public class ClusterRpcServlet extends RpcServlet {
	private static Logger logger = Logger.getLogger(ClusterRpcServlet.class.getName());
	private static final long serialVersionUID = 1L;
	/**
	 * Filled by the static block at the end of the class; entries 0 to 2 serve logging and the GET
	 * reply, and the rest are pieces of the fault document.
	 */
	private static final String[] strings;

	/**
	 * Returns RecordTypeFactory in place of the library default, so the server converts values
	 * through that factory.
	 */
	@Override
	protected TypeFactory newTypeFactory(final XmlRpcServletServer server) {
		return new RecordTypeFactory(server);
	}
	
	/**
	 * Turns on Apache XML-RPC vendor extensions, which lets the server handle the types the
	 * library supports only in extension mode, such as nil and 64-bit integers.
	 */
	@Override
	protected boolean isEnabledForExtensions() {
		return true;
	}
	/**
	 * The role checks are independent, not exclusive: a server that is both a control server and a
	 * worker server gets both sets of handlers. Each handler is keyed by its interface's fully
	 * qualified name, and the implementation class is the second argument.
	 */
	@Override
	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
		RpcHandlerMapping o = new RpcHandlerMapping();
		
		
		// Echo is registered whatever the role, so every server exposes it.
		o.registerHandler(Echo.class.getName(), EchoImpl.class);
			
		// Only a control server exposes the data-object peer services, together with key checking,
		// crontab, host locking and the control-server calls.
		if(BUServer.isControlServer()) {
			o.registerHandler(PeerClient.class.getName(), PeerClientImpl.class);
			o.registerHandler(DiskPeerClient.class.getName(), DiskPeerClientImpl.class);
			o.registerHandler(BaseDevicePeerClient.class.getName(), BaseDevicePeerClientImpl.class);
			o.registerHandler(HostPeerClient.class.getName(), HostPeerClientImpl.class);
			o.registerHandler(IncrementalPeerClient.class.getName(), IncrementalPeerClientImpl.class);
			o.registerHandler(OMDataFilePeerClient.class.getName(), OMDataFilePeerClientImpl.class);
			o.registerHandler(PartitionPeerClient.class.getName(), PartitionPeerClientImpl.class);
			o.registerHandler(ScheduledTaskPeerClient.class.getName(), ScheduledTaskPeerClientImpl.class);
			o.registerHandler(SetPeerClient.class.getName(), SetPeerClientImpl.class);
			o.registerHandler(StorageDiskPeerClient.class.getName(), StorageDiskPeerClientImpl.class);
			o.registerHandler(StoragePoolPeerClient.class.getName(), StoragePoolPeerClientImpl.class);
			o.registerHandler(TaskRunPeerClient.class.getName(), TaskRunPeerClientImpl.class);
			o.registerHandler(UserHostPermissionsPeerClient.class.getName(), UserHostPermissionsPeerClientImpl.class);
			o.registerHandler(UserPeerClient.class.getName(), UserPeerClientImpl.class);
			
			o.registerHandler(UserUserPermissionsPeerClient.class.getName(), UserUserPermissionsPeerClientImpl.class);
			o.registerHandler(UserVolumePermissionsPeerClient.class.getName(), UserVolumePermissionsPeerClientImpl.class);
			o.registerHandler(VolumePeerClient.class.getName(), VolumePeerClientImpl.class);
			o.registerHandler(ClusterNodePeerClient.class.getName(), ClusterNodePeerClientImpl.class);
			o.registerHandler(MYSQLInstancePeerClient.class.getName(), MYSQLInstancePeerClientImpl.class);
			o.registerHandler(MYSQLIncrementalPeerClient.class.getName(), MYSQLIncrementalPeerClientImpl.class);
			o.registerHandler(KeyCheckClient.class.getName(), KeyCheckClientImpl.class);
			o.registerHandler(CrontabClient.class.getName(), CrontabClientImpl.class);
			o.registerHandler(HostLockManagerClient.class.getName(), HostLockManagerClientImpl.class);
			o.registerHandler(ControlServerClient.class.getName(), ControlServerClientImpl.class);
		}
		if(BUServer.isWorkerServer()) {
			o.registerHandler(WorkerServerClient.class.getName(), WorkerServerClientImpl.class);
		}
	
		// ClusterNodeClient is offered by cluster nodes and by worker servers alike, so a worker
		// that is not flagged as a cluster node still gets it.
		if(BUServer.isClusterNode() || BUServer.isWorkerServer()) {
			o.registerHandler(ClusterNodeClient.class.getName(), ClusterNodeClientImpl.class);
		}
		// One authenticator is set on the whole mapping after all registrations, not one per
		// handler.
		o.setAuthenticationHandler(new StaticAuthenticator());
		return o;
		
	}
	
	/**
	 * The request object is appended to the debug message, and the isDebugEnabled check keeps that
	 * string building from running when debug logging is off. The RPC handling itself is left
	 * entirely to the base class.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if(logger.isDebugEnabled()) {
			logger.debug(strings[0] + request);
		}
		super.doPost(request, response);
	}
	/**
	 * A GET never reaches the RPC machinery: it always answers 200 with the fixed text strings[2],
	 * so a plain HTTP GET, such as one from a browser, gets that text rather than an error.
	 */
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().write(strings[2]);
	}
	
	/**
	 * Reads only as many bytes as available() reports at that moment, logs them after strings[1]
	 * without a debug-level check, and then calls reset() on the request stream.
	 */
	protected void logRequest(HttpServletRequest httpRequest) throws IOException{
		InputStream in = httpRequest.getInputStream();
		byte[] readIn = new byte[in.available()];
		in.read(readIn);
		logger.debug(strings[1] + new String(readIn));
		httpRequest.getInputStream().reset();
		
	}
	
	/**
	 * The body is assembled in the order the fragments are appended, with the fault code between
	 * strings[6] and strings[11] and the message between strings[19] and strings[14]. Moving a
	 * line changes the document. Content length, content type and the strings[20] header are set
	 * before the writer is obtained, because a servlet's headers can no longer change once the
	 * body is committed.
	 */
	protected void sendXmlRpcException(HttpServletResponse pResponse, XmlRpcException pException) throws IOException {
		boolean secureConnection = RpcClients.secureConnection;
		StringBuffer sb = new StringBuffer();
        sb.append(strings[12]);
        sb.append(strings[15]);
        sb.append(strings[21]);
        sb.append(strings[10]);
        sb.append(strings[5]);
        sb.append(strings[9]);
        sb.append(strings[4]);
        sb.append(strings[6]).append(pException.code).append(strings[11]);
        sb.append(strings[8]);
        sb.append(strings[9]);
        sb.append(strings[3]);
        sb.append(strings[19]).append(pException.getMessage()).append(strings[14]);
        sb.append(strings[8]);
        sb.append(strings[18]);
        sb.append(strings[17]);
        sb.append(strings[22]);
        sb.append(strings[7]);
		// The length set here is sb.length(), the number of characters in the assembled text.
		pResponse.setContentLength(sb.length());
		pResponse.setContentType(strings[16]);
		pResponse.setHeader(strings[20], strings[13]);
		Writer lWriter;
		lWriter = pResponse.getWriter(); 
		lWriter.write(sb.toString());
		// secureConnection was read at method entry, so a change to RpcClients.secureConnection
		// while the reply is written does not affect whether the counter grows.
		if(secureConnection) {
			ScreenCounter.count++;
		}

	}
	
	static {
		// XOR-decodes the obfuscated string constants
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		// Character m of each entry is XORed with key[m % 5]; the fourth character, m = 3, for
		// example uses key[3], which is 17. Each result is interned and stored at the same index
		// as its source.
		int[] key = { 118, 118, 118, 17, 3 };
		// Static initialization finishes before any instance exists, so the methods above can use
		// strings even though this block comes last. The array size must match the number of
		// encoded entries, or the loop runs past the end of the array.
		strings = new String[23];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int m = 0; m < chars.length; m++) {
				chars[m] = (char) (chars[m] ^ key[m % 5]);
			}
			strings[i] = new String(chars).intern();
		}
	}
	
}
