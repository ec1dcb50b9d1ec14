package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

/** The services of the control server that the other parts of the server call. */
public interface ControlServerClient {
	int sendServerAllowListToAgent(Host host, UUID uuid) throws ServerException;

	int getSystemDefaultRemotePort() throws ServerException;

	int getSystemDefaultTimeout() throws ServerException;

	String getWebServerURL() throws ServerException;

	boolean requiredPropertiesMustBeSet() throws ServerException;

	double getMinMaxFreeSpace() throws ServerException;

	double getDefaultMaxFreeSpace() throws ServerException;
}
