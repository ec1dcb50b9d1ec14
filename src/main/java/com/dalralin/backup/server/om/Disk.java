package com.dalralin.backup.server.om;

/**
 * A disk of a host, found by device discovery.
 */
public class Disk extends BaseDisk {
	private static final long serialVersionUID = 1L;

	public Disk(String devicePath) {
		super(devicePath);
	}

	protected Peer getPeer() {
		return new DiskPeer();
	}
}
