/*
 * Mutable holder that a lookup fills: the caller writes location directly and calls resolve once
 * it is confirmed, and nothing here clears the flag again.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;

/**
 * The result of a page index lookup during recovery: the location of the block record that owns the entry,
 * and whether that location was confirmed.
 */
public class JournalMeter {
	public EntryVisitor location = new EntryVisitor();
	private boolean resolved;

	public boolean isResolved() {
		return resolved;
	}

	public void resolve() {
		resolved = true;
	}
}
