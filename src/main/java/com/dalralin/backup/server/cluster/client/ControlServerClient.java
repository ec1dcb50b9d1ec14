/*
 * Calls answered by the control server. ControlServerClientFactory hands out the in-process
 * ControlServerClientImpl on a standalone or control server, and an RPC proxy built on this
 * interface on any other role. A method added or changed here therefore has to work both ways.
 * Every method declares ServerException, and the rest of the server calls the same methods
 * whatever its role.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;
import java.util.Hashtable;

/** The services of the control server that the other parts of the server call. */
public interface ControlServerClient {
	TaskRun echoTest(User user, Host host) throws ServerException;

	TaskRun GetPartitionsList(User user, Host host) throws ServerException;

	TaskRun GetDeviceList(User user, Host host) throws ServerException;

	/**
	 * The synchronous forms return the TaskRun itself, while the spawnAsync forms return a long
	 * instead; each spawnAsync call also has an overload taking an alternate host name.
	 */
	long spawnAsyncGetDeviceList(User user, Host host) throws ServerException;

	long spawnAsyncGetDeviceList(User user, Host host, String alternateHostname) throws ServerException;

	long spawnAsyncGetPartitionsList(User user, Host host) throws ServerException;

	long spawnAsyncGetPartitionsList(User user, Host host, String alternateHostname) throws ServerException;

	TaskRun MYSQLDiscovery(User user, Host host, MYSQLInstance instance) throws ServerException;

	CPUser authorizeCPUser(CPUser user, String password) throws ServerException;

	/**
	 * Two overloads that both return an int; the second also takes a UUID.
	 */
	int sendServerAllowListToAgent(Host host) throws ServerException;

	int sendServerAllowListToAgent(Host host, UUID uuid) throws ServerException;

	PublicKey getControlServerPublicKey() throws ServerException;

	String getControlServerServerAllowIP() throws ServerException;

	String getControlServerPublicKeyAsString() throws ServerException;

	int testNativeDiskAccess(String altRoot) throws ServerException;

	ClusterNodeStatus getClusterNodeStatus(ClusterNode node) throws ServerException;

	int getSystemDefaultRemotePort() throws ServerException;

	int getSystemDefaultTimeout() throws ServerException;

	String getWebServerURL() throws ServerException;

	/**
	 * The three update methods take the new value as a String and return a Hashtable, unlike the
	 * getters, which return plain values.
	 */
	Hashtable updateControlServerServerAllowIP(String textVal) throws ServerException;

	Hashtable updateWebServerHostName(String hostname) throws ServerException;

	Hashtable updateControlServerClusterServerAllowIP(String textVal) throws ServerException;

	boolean requiredPropertiesMustBeSet() throws ServerException;

	/**
	 * Besides ServerException, this lookup can fail with OMNotFoundException, so callers must
	 * handle both.
	 */
	ConfigOption getConfigOption(String name, String section) throws ServerException, OMNotFoundException;

	double getMinMaxFreeSpace() throws ServerException;

	double getDefaultMaxFreeSpace() throws ServerException;
}
