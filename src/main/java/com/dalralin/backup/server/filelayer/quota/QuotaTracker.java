/*
 * Accumulates a signed byte count under the object's lock, and every adding or freeing method goes
 * through addUsage. expectSize checks one coming write against the disk's free space before it
 * happens. release sends the whole pending count to the storage disk in one call and zeroes the
 * count only when that call succeeds, so a failed booking stays pending for the next release or
 * close.
 */
package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;

import org.apache.log4j.Logger;

/**
 * Counts the bytes that the storage files of one task add on disk (or free), and books them on the storage
 * disk of the task's set when it is released. A tracker of a task checks that the disk has room for what a
 * file is expected to take; a tracker made for the storage's own housekeeping (unchecked) does not.
 */
public class QuotaTracker {
	private static Logger log = Logger.getLogger(QuotaTracker.class.getName());

	private Set set;
	private boolean unchecked;
	private long usage;

	public QuotaTracker() {
	}

	public QuotaTracker(TaskSignal signal, Set set) {
		this(signal, set, false);
	}

	public QuotaTracker(TaskSignal signal, Set set, boolean unchecked) {
		this.set = set;
		this.unchecked = unchecked;
	}

	public synchronized void addUsage(long bytes) {
		usage += bytes;
	}

	public void addBytes(long bytes) {
		addUsage(bytes);
	}

	public void apply(long bytes) {
		addUsage(bytes);
	}

	public void setUsage(long bytes) {
		addUsage(bytes);
	}

	public void recordSize(long bytes) {
		addUsage(bytes);
	}

	/**
	 * release(long) and freeBytes subtract, so they take a positive number of freed bytes.
	 */
	public void release(long bytes) {
		addUsage(-bytes);
	}

	public void freeBytes(long bytes) {
		addUsage(-bytes);
	}

	/** Refuses a file of bytes that the set's storage disk has no room for. */
	public void expectSize(long bytes) throws FileLayerException {
		// A tracker with no set, such as one from the no-argument constructor, never checks free
		// space and never books usage.
		StorageDisk disk = set == null ? null : set.getStorageDisk();
		if (unchecked || disk == null) {
			return;
		}
		try {
			// Only the size of this write is compared with free space; bytes counted but not yet
			// booked are not included.
			if (disk.getFreeSpace() < bytes) {
				throw new FileLayerException("No room for " + bytes + " bytes on " + disk.getPath());
			}
		} catch (OMException e) {
			throw new FileLayerException(e);
		}
	}

	/** Books the counted bytes on the set's storage disk. */
	public synchronized void release() {
		StorageDisk disk = set == null ? null : set.getStorageDisk();
		// A zero count skips the remote call.
		if (disk != null && usage != 0) {
			try {
				PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient().doChangeUsage(disk, usage);
				usage = 0;
			} catch (OMException e) {
				log.error("Cannot book " + usage + " bytes on " + disk.getPath(), e);
			} catch (OMNotFoundException e) {
				log.error("Cannot book " + usage + " bytes on " + disk.getPath(), e);
			}
		}
	}

	/**
	 * Closing books any pending bytes, the same as release.
	 */
	public void close() {
		release();
	}
}
