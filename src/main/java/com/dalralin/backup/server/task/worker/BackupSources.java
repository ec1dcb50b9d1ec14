/*
 * Holds only the nested Source interface. Each implementation supplies a path, a size and a
 * content stream opened on demand, whose opening may throw ServerException.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.util.ServerException;

import java.io.InputStream;

/** The files that a SendTaskWorker sends to an agent. */
public class BackupSources {
	/** One file to send: where it goes on the agent, its size and its content. */
	public interface Source {
		String getPath();

		long getSize();

		InputStream openStream() throws ServerException;
	}
}
