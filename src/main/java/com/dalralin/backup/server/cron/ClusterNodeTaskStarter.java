/*
 * Makes one remote crontab call to a worker on its own thread: a starter calls startCrontab and a
 * waiting starter calls shutdownCrontab. The thread expects to be in the shared Vector it is given
 * and removes itself when done. Once the Vector is empty, every node's call has finished.
 */
package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.om.ClusterNode;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A thread that starts (or, when waiting, shuts down) the task scheduler of one
 * worker server, and takes itself off the given list when it is done.
 */
public class ClusterNodeTaskStarter extends Thread {
	private static Logger log = Logger.getLogger(ClusterNodeTaskStarter.class.getName());

	private final ClusterNode clusterNode;
	private final Vector starters;
	private final boolean shutdown;

	private ClusterNodeTaskStarter(ClusterNode clusterNode, Vector starters, boolean shutdown) {
		this.clusterNode = clusterNode;
		this.starters = starters;
		this.shutdown = shutdown;
		// A daemon thread, so a worker that never answers does not keep the JVM from exiting.
		setDaemon(true);
	}

	/** Starts the worker's task scheduler. */
	public static Thread createStarter(ClusterNode clusterNode, Vector starters) {
		return new ClusterNodeTaskStarter(clusterNode, starters, false);
	}

	/** Shuts the worker's task scheduler down; the caller waits for the list to empty. */
	public static Thread createWaitingStarter(ClusterNode clusterNode, Vector starters) {
		return new ClusterNodeTaskStarter(clusterNode, starters, true);
	}

	public void run() {
		try {
			if (shutdown) {
				clusterNode.getWorkerServerClient().shutdownCrontab();
			} else {
				clusterNode.getWorkerServerClient().startCrontab();
			}
		} catch (Exception e) {
			log.error(clusterNode.getFullName() + ": " + e.getMessage(), e);
		} finally {
			// The removal sits in finally, so the Vector empties even when the call throws; Vector
			// is synchronized, so several threads can remove themselves at once.
			starters.remove(this);
		}
	}
}
