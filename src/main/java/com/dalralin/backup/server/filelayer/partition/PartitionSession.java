package com.dalralin.backup.server.filelayer.partition;

/**
 * A reader's session on an open partition file layer.
 */
public class PartitionSession {
	private final PartitionFileLayer layer;

	public PartitionSession(PartitionFileLayer layer) {
		this.layer = layer;
	}
}
