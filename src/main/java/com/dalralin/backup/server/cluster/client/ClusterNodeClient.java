/*
 * getServerAbout describes the node; writeLicenseKey stores key bytes on the node and returns a
 * table of errors, which is empty on success.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ServerException;

import java.util.Hashtable;

/** The services that every cluster node other than the control server offers to it. */
public interface ClusterNodeClient {
	ServerAbout getServerAbout() throws ServerException;

	Hashtable writeLicenseKey(byte[] licenseKeyData) throws ServerException;
}
