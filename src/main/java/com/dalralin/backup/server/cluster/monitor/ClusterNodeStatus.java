/*
 * Immutable status code of a cluster node, with a readable name for each code.
 */
package com.dalralin.backup.server.cluster.monitor;

import java.io.Serializable;

/** Whether a cluster node was last seen up or down. */
public class ClusterNodeStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int UNKNOWN = 0;
	public static final int UP = 1;
	public static final int DOWN = 2;

	private static final String[] NAMES = { "Unknown", "Up", "Down" };

	private final int status;

	public ClusterNodeStatus(int status) {
		this.status = status;
	}

	public boolean isUp() {
		return status == UP;
	}

	/**
	 * NAMES is indexed by the code: DOWN, which is 2, gives "Down", and a code outside 0 to 2
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public String getStatusAsString() {
		return NAMES[status];
	}
}
