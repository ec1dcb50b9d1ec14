/*
 * Checks EnforceMaxIncrementalsTask.overLimit, which picks the recovery points to remove so that
 * no more than the limit of finished ones remain. It uses anonymous Incremental subclasses that
 * carry only an ID and flags.
 */
package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.Incremental;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EnforceMaxIncrementalsTaskTest {

	private static Incremental recoveryPoint(long id, int flags) {
		Incremental incremental = new Incremental(id) {
			private static final long serialVersionUID = 1L;
		};
		incremental.setFlags(flags);
		return incremental;
	}

	private static List<Long> ids(List<Incremental> incrementals) {
		List<Long> ids = new ArrayList<Long>();
		for (Incremental incremental : incrementals)
			ids.add(incremental.getIncrementalID());
		return ids;
	}

	@Test
	public void theOldestFinishedRecoveryPointsBeyondTheLimitGo() {
		// finished = 1; 8 = already deleted; an unfinished (running) one is never counted nor removed
		List points = Arrays.asList(recoveryPoint(7, 1), recoveryPoint(3, 1), recoveryPoint(9, 0), recoveryPoint(5, 1),
				recoveryPoint(2, 1 | 8), recoveryPoint(8, 1));
		// The counted points are 7, 3, 5 and 8, since 2 carries flag 8 and 9 lacks flag 1. Keeping
		// 2 removes the two lowest IDs, 3 and 5, in ascending order, and with a limit of 4 all
		// four fit.
		assertEquals(Arrays.asList(3L, 5L), ids(EnforceMaxIncrementalsTask.overLimit(points, 2)));
		assertTrue(EnforceMaxIncrementalsTask.overLimit(points, 4).isEmpty());
		// no limit keeps everything
		assertTrue(EnforceMaxIncrementalsTask.overLimit(points, 0).isEmpty());
		// A negative limit is treated the same as zero.
		assertTrue(EnforceMaxIncrementalsTask.overLimit(points, -1).isEmpty());
	}
}
