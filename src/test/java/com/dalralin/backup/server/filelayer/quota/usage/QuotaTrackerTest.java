/*
 * Tests QuotaTracker over a fixed LimitedResource. A callback registered while usage is already
 * over quota is told at once. checkQuota adds pending usage to current usage, and a quota of −1
 * never refuses. QuotaManager hands out one shared tracker per set, which lasts until its last
 * callback is released.
 */
package com.dalralin.backup.server.filelayer.quota.usage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaCallback;
import com.dalralin.backup.server.filelayer.quota.QuotaExceededException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.Volume;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class QuotaTrackerTest {

	@Test
	public void aCallbackRegisteredOverQuotaIsToldAtOnce() throws Exception {
		// The quota is 100 and the usage 150, so the resource is over quota before any check runs.
		Resource resource = new Resource(100, 150);
		QuotaTracker tracker = new QuotaTracker(resource);
		Callback callback = new Callback();
		tracker.register(callback);
		// Registering alone delivered the message. After unregister the tracker holds no
		// callbacks.
		tracker.unregister(callback);
		assertTrue(callback.exceeded.contains(QuotaExceededException.msgFromLimitedResource(resource)));
		assertTrue(!tracker.hasCallbacks());
	}

	@Test
	public void pendingUsageCountsAgainstTheQuota() throws Exception {
		QuotaTracker tracker = new QuotaTracker(new Resource(100, 60));
		// 60 used plus 40 requested is exactly 100, which passes. With 30 pending, a request of 11
		// makes 60 + 30 + 11 = 101 and is refused.
		tracker.checkQuota(40);
		tracker.addPendingUsage(30);
		try {
			tracker.checkQuota(11);
			fail("60 used, 30 pending and 11 more are over 100");
		} catch (QuotaExceededException expected) {
		}
	}

	@Test
	public void anUnlimitedResourceIsNeverOverQuota() throws Exception {
		// The quota −1 counts as unlimited, so even 2^40 used plus a huge request passes.
		QuotaTracker tracker = new QuotaTracker(new Resource(-1, 1L << 40));
		tracker.checkQuota(Long.MAX_VALUE / 2);
	}

	@Test
	public void theManagerSharesOneTrackerPerSafeUntilTheLastRelease() throws Exception {
		Host host = new Host(new Volume(new StoragePool("pool"), "volume"), "host", 0, new Quota());
		Set set = new Set(host, 4, 0, 0, 0);
		QuotaManager manager = QuotaManager.getInstance();
		Callback first = new Callback();
		Callback second = new Callback();
		QuotaTracker tracker = manager.register(first, set);
		// A separate but equal Set gets the same tracker back.
		assertSame(tracker, manager.register(second, new Set(host, 4, 0, 0, 0)));
		manager.release(first, tracker);
		assertTrue(tracker.hasCallbacks());
		manager.release(second, tracker);
		assertFalse(tracker.hasCallbacks());
		// Both callbacks were released, so the manager builds a new tracker for this registration.
		QuotaTracker next = manager.register(first, set);
		assertNotSame(tracker, next);
		manager.release(first, next);
	}

	/** The first exclusion pattern is hidden (empty), and an empty pattern matches every name. */
	@Test
	public void everyNameIsExcludedAsCoded() {
		assertTrue(QuotaTracker.isExcluded("data.file"));
	}

	private static class Callback implements QuotaCallback {
		/**
		 * Collects every message the tracker sends so the tests can look for it.
		 */
		final List exceeded = new Vector();

		public void onQuotaExceeded(String message) {
			exceeded.add(message);
		}

		public void onError(String message) {
		}
	}

	private static class Resource implements LimitedResource {
		private final long quota;
		private final long usage;

		Resource(long quota, long usage) {
			this.quota = quota;
			this.usage = usage;
		}

		public long getUsage() {
			return usage;
		}

		public Quota getQuota() {
			// The Quota is built from the raw limit, including −1.
			return new Quota(quota);
		}

		public void loadUsageAndQuota() {
		}

		public void updateUsage(long delta) {
		}

		public String getType() {
			return "";
		}

		public Object getIdentifier() {
			return this;
		}

		public String getFriendlyName() {
			return "test resource";
		}
	}
}
