/*
 * Trims each partition of a disk safe down to a recovery point limit. For each partition from
 * ShrinkTask.partitionsOf, executeTask loads its recovery points through the peer client,
 * overLimit picks the oldest ones beyond the limit, and executeTask flags and saves them before
 * running IncrementalCleaner on that partition. Partitions are handled one at a time, so an
 * interrupt between them leaves the earlier ones already trimmed.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.prune.IncrementalCleaner;
import com.dalralin.util.ServerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps at most maxIncrementals finished recovery points of each partition in a disk safe: the oldest ones beyond
 * that are marked deleted and removed (IncrementalCleaner).
 */
public class EnforceMaxIncrementalsTask extends Task {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(EnforceMaxIncrementalsTask.class.getName());

	public static final String NAME = "Enforce Recovery Point Limit";

	protected Set set;
	/**
	 * 0 or less means no limit; see isUnlimitedIncrementals.
	 */
	protected int maxIncrementals;

	public EnforceMaxIncrementalsTask(Set set, int maxIncrementals) {
		this.set = set;
		this.maxIncrementals = maxIncrementals;
	}

	/** No limit is set (0 or less). */
	public static boolean isUnlimitedIncrementals(int maxIncrementals) {
		return maxIncrementals <= 0;
	}

	/** The finished recovery points beyond the newest maxIncrementals, oldest first. */
	static List<Incremental> overLimit(List incrementals, int maxIncrementals) {
		List<Incremental> finished = new ArrayList<Incremental>();
		for (Iterator it = incrementals.iterator(); it.hasNext();) {
			Incremental incremental = (Incremental) it.next();
			if (incremental.isIncrementalFinished() && !incremental.isPartiallyDeleted())
				finished.add(incremental);
		}
		// The unlimited case is checked before the sizes are compared: with a limit of 0 the
		// subList would select every point, and a negative limit would reach past the end of the
		// list.
		if (isUnlimitedIncrementals(maxIncrementals) || finished.size() <= maxIncrementals)
			return new ArrayList<Incremental>();
		Collections.sort(finished, new Comparator<Incremental>() {
			public int compare(Incremental a, Incremental b) {
				return Long.compare(a.getIncrementalID(), b.getIncrementalID());
			}
		});
		return finished.subList(0, finished.size() - maxIncrementals);
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		for (Iterator it = ShrinkTask.partitionsOf(set).iterator(); it.hasNext();) {
			Partition partition = (Partition) it.next();
			signal.checkInterrupt();
			List incrementals;
			try {
				// All points of the partition are fetched as one page (offset 0, count
				// Integer.MAX_VALUE); an OMNotFoundException skips the partition.
				incrementals = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
						.doGetAllSetBaseDevice(set, partition, 0, Integer.MAX_VALUE);
			} catch (OMNotFoundException e) {
				continue;
			}
			List<Incremental> old = overLimit(incrementals, maxIncrementals);
			if (old.isEmpty())
				continue;
			for (Incremental incremental : old) {
				// Bit 8 is added to the flags with OR, which keeps the other bits, and each point
				// is saved before the cleaner starts.
				incremental.setFlags(incremental.getFlags() | 8);
				incremental.save();
			}
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Removing " + old.size() + " recovery points of "
					+ partition.getDevicePath()));
			// The cleaner runs only for partitions that had points over the limit, because empty
			// selections are skipped above.
			new IncrementalCleaner(signal, run, set, partition).doWork();
		}
		setStateFinishedOK();
		return run;
	}

	protected TaskRun cleanupTask() {
		return run;
	}

	public String toString() {
		return NAME;
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return NAME;
	}

	public String getClassName() {
		return EnforceMaxIncrementalsTask.class.getName();
	}

	public int getTaskType() {
		return TYPE_BACKUP_TASK;
	}

	public boolean needsTaskLock() {
		return true;
	}

	public int[] getRequiredPermissions() {
		return new int[] { 4 };
	}
}
