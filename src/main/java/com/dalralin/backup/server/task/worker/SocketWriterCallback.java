/*
 * Wraps the worker's agent socket and protocol in a BufferedSocketWriter of
 * AgentBackupWorker.BUFFER_SIZE bytes, read from the worker when it is constructed.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.net.BufferedSocketWriter;

/** A buffered writer on the agent connection of a file restore, flushed through its message channel. */
public class SocketWriterCallback extends BufferedSocketWriter {

	public SocketWriterCallback(AgentBackupWorker worker) {
		super(worker.agentSocket, AgentBackupWorker.BUFFER_SIZE, false, worker.protocol);
	}
}
