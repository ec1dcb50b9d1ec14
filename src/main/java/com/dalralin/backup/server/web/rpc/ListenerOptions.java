/*
 * An immutable pair handed to RpcServer.newSslListener, which applies each limit only when it is
 * above 0, so 0 or a negative value keeps the default.
 */
package com.dalralin.backup.server.web.rpc;

/**
 * The thread limits of an RPC server's listener; 0 keeps the listener's default.
 */
public class ListenerOptions {
	private final int minThreads;
	private final int maxThreads;

	public ListenerOptions(int minThreads, int maxThreads) {
		this.minThreads = minThreads;
		this.maxThreads = maxThreads;
	}

	public int getMinThreads() {
		return minThreads;
	}

	public int getMaxThreads() {
		return maxThreads;
	}
}
