/*
 * Every access to the map happens inside synchronized (locks), so a check and the put or remove
 * that follows it happen as one step.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.util.uuid.UUID;

import java.util.HashMap;
import java.util.Map;

/** The host locks of the server that runs the scheduler, kept in this JVM. */
public class HostLockManagerClientImpl implements HostLockManagerClient {
	/**
	 * Static, so all instances share one set of locks.
	 */
	private static final Map<UUID, Long> locks = new HashMap<UUID, Long>();

	public boolean addLock(UUID hostID, long taskRunID) {
		synchronized (locks) {
			Long holder = locks.get(hostID);
			// Example: while run 7 holds host A, addLock(A, 7) again returns true and addLock(A,
			// 8) returns false until run 7 removes its lock.
			if (holder != null && holder.longValue() != taskRunID) {
				return false;
			}
			locks.put(hostID, Long.valueOf(taskRunID));
			return true;
		}
	}

	public void removeLock(UUID hostID, long taskRunID) throws CronException {
		synchronized (locks) {
			Long holder = locks.get(hostID);
			if (holder == null || holder.longValue() != taskRunID) {
				throw new CronException("Host " + hostID + " is not locked by task run " + taskRunID);
			}
			locks.remove(hostID);
		}
	}
}
