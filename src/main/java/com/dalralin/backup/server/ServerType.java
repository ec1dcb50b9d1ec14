/*
 * Closed set of two cluster roles, each with a numeric value, a display name returned by toString
 * and a short name; valueOf maps a numeric value back to its constant.
 */
package com.dalralin.backup.server;

import java.io.Serializable;

/**
 * The role of a server in a cluster, stored by its numeric value; the cluster's RPC sends it as a query argument.
 */
public final class ServerType implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final ServerType CONTROL_SERVER = new ServerType(1, "Control Server", "Control");
	public static final ServerType WORKER_SERVER = new ServerType(2, "Worker Server", "Worker");

	private final int numericValue;
	private final String name;
	private final String shortName;

	private ServerType(int numericValue, String name, String shortName) {
		this.numericValue = numericValue;
		this.name = name;
		this.shortName = shortName;
	}

	/**
	 * Only 1 and 2 are known: valueOf(2) gives WORKER_SERVER, while 0 or 3 throws
	 * IllegalArgumentException, so the standalone and cluster-node roles have no ServerType.
	 */
	public static ServerType valueOf(int value) {
		if (value == CONTROL_SERVER.numericValue) {
			return CONTROL_SERVER;
		}
		if (value == WORKER_SERVER.numericValue) {
			return WORKER_SERVER;
		}
		throw new IllegalArgumentException("Unknown server type: " + value);
	}

	public int getNumericValue() {
		return numericValue;
	}

	public String getShortName() {
		return shortName;
	}

	public String toString() {
		return name;
	}
}
