/*
 * Declares the host operations callers use: lookups by ID, name or description, paged listings,
 * counts per volume, and updates to usage, public key and last backup fields. It does not extend
 * PeerClient, so a caller holding only this type cannot save or delete a host through it.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.Date;

/**
 * The Host queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface HostPeerClient {

	Host doGetByPK(UUID hostID) throws OMException, OMNotFoundException;

	/**
	 * Takes the same UUID as doGetByPK and is the lookup variant that includes deleted hosts.
	 */
	Host doGetByPKIncludeDeleted(UUID hostID) throws OMException, OMNotFoundException;

	Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException;

	/**
	 * changeValue is a long, and the host to change is passed as an object rather than an ID.
	 */
	int doChangeUsage(Host host, long changeValue) throws OMException, OMNotFoundException;

	int doUpdatePublicKey(Host host) throws OMException, OMNotFoundException;

	int doSyncDiskUsageWithSets(Host host) throws OMException;

	int doCountHostsByVolumeAndType(Volume volume, int hostType) throws OMException;

	int doCountHostsByVolumeAndFlags(Volume volume, int flags) throws OMException;

	/**
	 * Addresses the host by UUID rather than by a Host object, and writes finish time, finish
	 * state and task run ID in one call.
	 */
	int doUpdateLastBackupTaskFields(UUID hostID, Date finishTime, int finishState, long taskRunID) throws OMException, OMNotFoundException;

	Host doGetByHostName(String hostName) throws OMException, OMNotFoundException;

	Host doGetByDescription(String description) throws OMException, OMNotFoundException;

	/**
	 * Takes a host alongside the name, so the lookup can leave that host out of the result.
	 */
	Host doGetByHostNameExcludeHost(String hostName, Host host) throws OMException, OMNotFoundException;

	Host doGetByDescriptionExcludeHost(String description, Host host) throws OMException, OMNotFoundException;

	/**
	 * Paged like the other listings: the local implementation hands offset and count on unchanged.
	 */
	Records doGetAllOrderByHostName(int offset, int count) throws OMException, OMNotFoundException;

	Records doGetAllByUser(UUID userID, int offset, int count) throws OMException, OMNotFoundException;

	Records doGetByVolume(Volume volume, int offset, int count) throws OMException, OMNotFoundException;

	int doCountHostsByVolume(Volume volume) throws OMException;
}
