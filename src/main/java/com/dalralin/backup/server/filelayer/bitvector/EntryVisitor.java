package com.dalralin.backup.server.filelayer.bitvector;

/**
 * Locates a block record: its slot index in a record layer and the revision of the layer that owns it.
 */
public class EntryVisitor {
	public int index;
	public long owner;

	public EntryVisitor() {
		reset();
	}

	public void reset() {
		index = 0;
		owner = -1L;
	}
}
