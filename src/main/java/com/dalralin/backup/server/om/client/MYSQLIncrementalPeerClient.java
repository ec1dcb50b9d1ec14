/*
 * Declares MySQL incremental lookups. One of them is a paged listing whose instance and host IDs
 * are given as raw long halves rather than objects. Saving and deleting come from PeerClient.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

/**
 * The MYSQLIncremental queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface MYSQLIncrementalPeerClient extends PeerClient {

	/**
	 * Each ID arrives as two longs, instanceIDMost and instanceIDLeast, then hostIDMost and
	 * hostIDLeast. Both halves of a pair must come from the same ID, in that order.
	 */
	Records doGetAllByInstanceHostSet(long instanceIDMost, long instanceIDLeast, long hostIDMost, long hostIDLeast,
			long setID, int offset, int count) throws OMException, OMNotFoundException;

	/**
	 * Returns a count, yet it still takes offset and count like the listings.
	 */
	int doGetCountByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int offset, int count)
			throws OMException;

	/**
	 * Finds one record from an instance and an incremental object, not from raw IDs.
	 */
	MYSQLIncremental doGetByInstanceIncremental(MYSQLInstance instance, Incremental incremental)
			throws OMException, OMNotFoundException;
}
