/*
 * A lock belongs to one task run, and only the run that holds it can release it.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.util.uuid.UUID;

/** Keeps one lock per host, held by the task run that works on the host. */
public interface HostLockManagerClient {
	/** Locks the host for the task run; false when another run holds it. */
	boolean addLock(UUID hostID, long taskRunID) throws CronException;

	/**
	 * HostLockManagerClientImpl throws CronException here unless taskRunID is the run holding the
	 * host's lock.
	 */
	void removeLock(UUID hostID, long taskRunID) throws CronException;
}
