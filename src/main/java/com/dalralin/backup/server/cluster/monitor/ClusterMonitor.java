/*
 * On the control server, polls every worker server, records whether it answered, and hands a
 * worker that goes down to the task scheduler for recovery. A daemon timer runs checkNodes at once
 * and then about once a minute. Each run lists the workers, asks each one for an echo over RPC and
 * stores the result. Statuses live in a map keyed by server ID and guarded by the instance lock,
 * which getClusterNodeStatus also takes.
 */
package com.dalralin.backup.server.cluster.monitor;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cron.TaskScheduler;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.rpc.RpcClients;
import com.dalralin.backup.server.web.rpc.test.Echo;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Keeps the last known status of each cluster node. On the control server a timer asks each worker for an echo
 * every minute: a node that echoes is up, one that cannot be reached is down.
 */
public class ClusterMonitor {
	private static Logger log = Logger.getLogger(ClusterMonitor.class);
	/**
	 * Timer.schedule with a period uses fixed delay, so a slow round of checks pushes the next
	 * round back rather than bunching rounds together.
	 */
	private static final long CHECK_INTERVAL = 60 * 1000;
	/**
	 * A node counts as up only when it sends back exactly this string.
	 */
	private static final String ECHO = "cluster monitor";
	private static ClusterMonitor instance;

	private final Map<UUID, ClusterNodeStatus> statuses = new HashMap<UUID, ClusterNodeStatus>();
	private Timer timer;

	public static synchronized ClusterMonitor getInstance() {
		if (instance == null) {
			instance = new ClusterMonitor();
		}
		return instance;
	}

	/** The nodes of the given type, none when there are none. */
	public Collection getNodesByType(ServerType type) throws OMException {
		try {
			// Offset 0 with a limit of Integer.MAX_VALUE asks for every node of the type; a
			// not-found answer becomes an empty Records, so callers can iterate without a check.
			return PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient()
					.doGetAllByServerType(type, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			return new Records();
		}
	}

	/** The node's last known status; unknown until the node has been seen. */
	public synchronized ClusterNodeStatus getClusterNodeStatus(ClusterNode node) {
		ClusterNodeStatus status = statuses.get(node.getServerID());
		// The UNKNOWN object is built on each miss and never stored, so the map only ever holds UP
		// or DOWN.
		return status != null ? status : new ClusterNodeStatus(ClusterNodeStatus.UNKNOWN);
	}

	public synchronized void start() {
		// The timer thread is a daemon, so it does not keep the JVM running.
		timer = new Timer("cluster monitor", true);
		timer.schedule(new TimerTask() {
			public void run() {
				checkNodes();
			}
		}, 0, CHECK_INTERVAL);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	void checkNodes() {
		Collection nodes;
		try {
			nodes = getNodesByType(ServerType.WORKER_SERVER);
		} catch (OMException e) {
			log.error("Cannot read the cluster nodes", e);
			return;
		}
		// Each node has its own try, so one failing node does not skip the others; failing to get
		// the RPC client counts as down, the same as a failed echo.
		for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
			ClusterNode node = (ClusterNode) iterator.next();
			try {
				check(node, (Echo) RpcClients.getRemoteClient(node.getHostName()).newInstance(Echo.class));
			} catch (ServerException e) {
				log.error("Cannot reach cluster node " + node.getFullName(), e);
				setStatus(node, ClusterNodeStatus.DOWN);
			}
		}
	}

	/** Records the node up when it echoes the monitor's message, down when it does not answer. */
	void check(ClusterNode node, Echo echo) {
		try {
			setStatus(node, ECHO.equals(echo.echo(ECHO)) ? ClusterNodeStatus.UP : ClusterNodeStatus.DOWN);
		} catch (RuntimeException e) {
			log.warn("Cluster node " + node.getFullName() + " does not answer: " + e);
			setStatus(node, ClusterNodeStatus.DOWN);
		}
	}

	/** A worker newly seen down has its unfinished task runs taken over, once, not at each check that finds it down. */
	private void setStatus(ClusterNode node, int status) {
		ClusterNodeStatus before;
		synchronized (this) {
			before = statuses.put(node.getServerID(), new ClusterNodeStatus(status));
		}
		// Recovery runs outside the lock, so status readers are not held up by it. Trace: a node
		// that goes from UP to DOWN is recovered; a minute later it is DOWN again, before is DOWN,
		// and recovery is skipped; a node whose very first check fails has before null and is
		// recovered.
		if (status == ClusterNodeStatus.DOWN && (before == null || before.isUp())) {
			try {
				int recovered = TaskScheduler.getInstance().recoverNodeTasks(node, true);
				log.info("Recovered " + recovered + " task runs of cluster node " + node.getFullName());
			} catch (OMException e) {
				log.error("Cannot recover the task runs of cluster node " + node.getFullName(), e);
			}
		}
	}
}
