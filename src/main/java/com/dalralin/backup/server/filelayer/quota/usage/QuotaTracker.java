/*
 * Tracks one limited resource's quota limit, committed usage and pending usage in
 * SynchronizedLongs. Writers add pending bytes and check requested sizes against the limit. When
 * the first callback registers, a QuotaMonitor thread starts and runs in rounds. On round one, and
 * every 31st round after it, or the round after a wake request, it writes the pending bytes into
 * the resource, reloads the resource's usage and quota, and asks the key-check client about disk
 * usage. Every round it tests whether the resource is over quota and notifies all callbacks. The
 * thread ends when the last callback unregisters or when stop is called.
 */
package com.dalralin.backup.server.filelayer.quota.usage;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedLong;

import com.dalralin.backup.server.filelayer.quota.QuotaExceededException;
import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.filelayer.quota.QuotaCallback;
import com.dalralin.backup.server.filelayer.store.StoreFiles;
import com.dalralin.backup.server.filelayer.store.StorePaths;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.util.ServerException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;

/**
 * Tracks quota usage for a particular limited resource (a set, volume, host). Any class which is cares about the
 * quota information for a particular resource registers with that resource's QuotaTracker.<p>
 *
 * This quota poller notifies any registered callbacks if a host exceeds its quota or if the disk becomes full.
 *
 * You should not need to instantiate this class directly, just call register on the QuotaManager singleton to obtain a
 * quota tracker for the resource you care about.<p>
 *
 * @see QuotaManager#register
 */
public class QuotaTracker {
    /** XOR keys of the masked string tables below. */
    private static final int[] STRING_KEY = {33, 93, 34, 127, 74};
    /**
     * Used with unmask directly, without decode's single-character adjustment.
     */
    private static final int[] MONITOR_STRING_KEY = {71, 68, 6, 96, 38};

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
    };

    private static final String[] MONITOR_STRINGS = {
            unmask("".toCharArray(), MONITOR_STRING_KEY),
            unmask("".toCharArray(), MONITOR_STRING_KEY),
            unmask("".toCharArray(), MONITOR_STRING_KEY),
            unmask("".toCharArray(), MONITOR_STRING_KEY),
            unmask("".toCharArray(), MONITOR_STRING_KEY),
            unmask("".toCharArray(), MONITOR_STRING_KEY),
    };

    private static Logger log = Logger.getLogger(QuotaTracker.class.getName());

    /**
     * The wait between monitor rounds; a system property named by STRINGS[14] can override it.
     */
    public static final long DEFAULT_POLL_INTERVAL_MS = 2000;
    /**
     * The countdown gives a refresh every 31 rounds, which at the 2000 ms default is about 62
     * seconds. The quota test still runs on every round.
     */
    public static final int DEFAULT_CHECK_CYCLES = 30;


    /**
     * Regular expressions used by isExcluded.
     */
    public static final String[] patterns;

    /**
     * Once set by stop, this is never cleared: the monitor loop exits and register starts no new
     * monitor.
     */
    private boolean stopped = false;
    private SynchronizedLong quotaLimit;
    private SynchronizedLong usage;
    /**
     * Bytes announced by addPendingUsage but not yet written to the resource. They count in every
     * quota check until refreshUsage moves them across.
     */
    private SynchronizedLong pendingUsage = null;
    private long pollIntervalMs;
    private LimitedResource resource = null;
    private Collection callbacks = null;
    private QuotaMonitor monitor = null;
    /**
     * Set by notifyError and cleared each time a monitor thread starts.
     */
    private boolean failed = false;

    static {
        patterns = new String[3];

        patterns[0] = decode("");
        // The second and third patterns come from the store's exempt names.
        patterns[1] = StorePaths.EXEMPT_NAME + "";
        patterns[2] = StoreFiles.EXEMPT_NAME + "";
    }

    private class QuotaMonitor extends Thread {
        private boolean running = true;
        private boolean wakeRequested = false;
        /**
         * Zero means the next round refreshes. It is set to DEFAULT_CHECK_CYCLES after each
         * refresh and counted down once per round otherwise.
         */
        private int cyclesUntilCheck = 0;

        QuotaMonitor() {
            this.setName(QuotaTracker.this.toString());
        }

        @Override
        public void run() {
            if (log.isDebugEnabled()) log.debug(QuotaTracker.this + MONITOR_STRINGS[1] + this.getId());

            QuotaTracker.this.failed = false;
            try {
                while (this.shouldContinue()) {
                    // A pending wake request zeroes the countdown, so this round refreshes
                    // straight away.
                    this.resetCheckCounter();

                    if (cyclesUntilCheck == 0) {
                        QuotaTracker.this.refreshUsage();
                        if (!KeyCheckClientFactory.getKeyCheckClient().checkDiskUsageOK()) {
                            QuotaTracker.this.notifyDiskFull();
                        }
                        cyclesUntilCheck = DEFAULT_CHECK_CYCLES;
                    } else {
                        cyclesUntilCheck--;
                    }

                    // Uses the latest pending bytes even between refreshes, so a callback can be
                    // told on every 2-second round.
                    if (QuotaTracker.this.isOverQuota()) {
                        QuotaTracker.this.notifyQuotaExceeded();
                    }
                    try {
                        if (log.isDebugEnabled())
                            log.debug(QuotaTracker.this + MONITOR_STRINGS[5] + QuotaTracker.this.pollIntervalMs + MONITOR_STRINGS[3]);
                        // shouldContinue is checked again under the same lock that terminate takes
                        // before it notifies. A terminate that lands just before the wait is
                        // therefore not slept through for a full interval.
                        synchronized (this) {
                            if (this.shouldContinue())
                                this.wait(QuotaTracker.this.pollIntervalMs);
                        }
                    } catch (InterruptedException iex) {
                        // An interrupt only cuts the wait short. Catching it clears the thread's
                        // interrupt status, so the loop goes on unless the tracker was stopped or
                        // terminated.
                        if (log.isDebugEnabled()) log.debug(QuotaTracker.this + MONITOR_STRINGS[2]);
                    }
                }
                // After a normal exit, this final refresh writes any pending bytes to the
                // resource.
                QuotaTracker.this.refreshUsage();
            } catch (Throwable ex) {
                String errorString = ex.getMessage();
                if (errorString == null) errorString = ex.getClass().getName();
                log.fatal(QuotaTracker.this + MONITOR_STRINGS[0] + errorString, ex);
                QuotaTracker.this.notifyError(QuotaTracker.this + MONITOR_STRINGS[0] + errorString);
            }

            if (log.isDebugEnabled()) log.debug(QuotaTracker.this + MONITOR_STRINGS[4] + this.getId());
        }

        private boolean shouldContinue() {
            return !QuotaTracker.this.stopped && running && !this.isInterrupted();
        }

        protected synchronized void terminate() {
            this.running = false;
            this.notifyAll();
        }

        protected synchronized void wakeUp() {
            this.wakeRequested = true;
            this.notifyAll();
        }

        private synchronized void resetCheckCounter() {
            if (wakeRequested) {
                this.cyclesUntilCheck = 0;
                this.wakeRequested = false;
            }
        }
    }

    ;

    /**
     * A stop is permanent; a later register on this tracker reports an error to its callback.
     */
    protected void stop() {
        if (log.isDebugEnabled())
            log.debug(this + STRINGS[2]);
        this.stopped = true;
        if (this.monitor != null) this.monitor.terminate();
    }

    /**
     * The limit and usage start from the resource's current values and the pending count starts at
     * zero. The callbacks Vector is shared state guarded by its own lock.
     */
    protected QuotaTracker(LimitedResource resource) {
        this.resource = resource;
        this.callbacks = new Vector();
        this.pendingUsage = new SynchronizedLong(0);
        this.quotaLimit = new SynchronizedLong(resource.getQuota().getQuota());
        this.usage = new SynchronizedLong(resource.getUsage());
        // Long.getLong falls back to the default when the property is absent or not a number.
        this.pollIntervalMs = Long.getLong(STRINGS[14], DEFAULT_POLL_INTERVAL_MS).longValue();
    }

    ;

    /**
     * Nothing is checked here. The bytes count toward the quota at once and are committed at the
     * next refresh.
     */
    public void addPendingUsage(long sz) {
        this.pendingUsage.add(sz);
        if (log.isTraceEnabled()) log.trace(this + STRINGS[0] + sz);
    }

    /**
     * For example, with a limit of 1000, usage of 700 and 200 pending, a request of 150 totals
     * 1050 and throws. A request of 100 totals exactly 1000 and passes, because only strictly
     * greater fails.
     */
    public void checkQuota(long requestedUsageBytes) throws QuotaExceededException {
        if (this.wouldExceedQuota(requestedUsageBytes)) {
            throw new QuotaExceededException(this.getResource());
        }
    }

    public void checkQuota() throws QuotaExceededException {
        checkQuota(0);
    }

    private boolean wouldExceedQuota(long requestedUsage) {
        long limit = this.quotaLimit.get();
        // a limit of -1 means the resource has no quota
        if (limit == -1L) return false;
        return this.usage.get() + this.pendingUsage.get() + requestedUsage > limit;
    }

    private boolean isOverQuota() {
        return wouldExceedQuota(0);
    }

    protected LimitedResource getResource() {
        return this.resource;
    }

    /**
     * The monitor starts only when the list goes from empty to non-empty and the tracker is not
     * stopped. The wakeUp after the lock makes the monitor refresh on its next round. A callback
     * joining a resource that is already over quota is told at once, not on the next round.
     */
    protected void register(QuotaCallback qcb) {
        synchronized (this.callbacks) {
            if (this.callbacks.isEmpty() && !this.stopped) {
                if (log.isDebugEnabled())
                    log.debug(this + STRINGS[7]);
                this.monitor = new QuotaMonitor();
                this.monitor.start();
            }
            this.callbacks.add(qcb);
            if (log.isDebugEnabled())
                log.debug(this + STRINGS[5] + qcb, new Throwable());
            if (log.isDebugEnabled()) {
                log.debug(this + STRINGS[6] + this.callbacks.size() + STRINGS[4]);
            }
        }
        this.monitor.wakeUp();

        if (this.stopped) {
            qcb.onError(this + STRINGS[3]);
        }

        if (this.isOverQuota()) {
            qcb.onQuotaExceeded(QuotaExceededException.msgFromLimitedResource(this.resource));
        }
    }

    /**
     * The monitor reference is taken under the callbacks lock, but terminate is called after that
     * lock is released. The monitor field is not cleared; a later register on an empty list
     * replaces it.
     */
    protected void unregister(QuotaCallback qcb) {
        QuotaMonitor monitorToKill = null;
        synchronized (this.callbacks) {
            this.callbacks.remove(qcb);
            if (log.isDebugEnabled())
                log.debug(this + STRINGS[10] + qcb, new Throwable());
            if (log.isDebugEnabled()) {
                log.debug(this + STRINGS[6] + this.callbacks.size() + STRINGS[4]);
            }
            if (this.callbacks.isEmpty()) {
                if (log.isDebugEnabled())
                    log.debug(this + STRINGS[11]);
                monitorToKill = this.monitor;
            }
        }
        if (monitorToKill != null) monitorToKill.terminate();
    }

    public boolean hasCallbacks() {
        return !this.callbacks.isEmpty();
    }

    /**
     * Runs on the monitor thread while holding the callbacks lock, so register and unregister
     * block until every callback has returned.
     */
    private void notifyQuotaExceeded() {
        synchronized (this.callbacks) {
            Iterator iter = this.callbacks.iterator();
            while (iter.hasNext()) {
                QuotaCallback qcb = (QuotaCallback) iter.next();
                qcb.onQuotaExceeded(QuotaExceededException.msgFromLimitedResource(this.resource));
            }
        }
    }

    /**
     * A full disk is reported through onQuotaExceeded with a fixed message, not the per-resource
     * one.
     */
    private void notifyDiskFull() {
        synchronized (this.callbacks) {
            Iterator iter = this.callbacks.iterator();
            while (iter.hasNext()) {
                QuotaCallback qcb = (QuotaCallback) iter.next();
                qcb.onQuotaExceeded(STRINGS[1]);
            }
        }
    }


    private void notifyError(String errMsg) {
        this.failed = true;
        synchronized (this.callbacks) {
            Iterator iter = this.callbacks.iterator();
            while (iter.hasNext()) {
                QuotaCallback qcb = (QuotaCallback) iter.next();
                qcb.onError(errMsg);
            }
        }
    }

    /**
     * Setting pending to zero returns the old value in one atomic step. Bytes added after that
     * step stay pending for the next refresh and are not lost. The lock is on the resource object,
     * so the update, reload and copy happen as one unit against it.
     */
    private void refreshUsage() throws ServerException {
        synchronized (this.resource) {
            long usageToAdd = this.pendingUsage.set(0);
            this.resource.updateUsage(usageToAdd);
            this.resource.loadUsageAndQuota();
            this.usage.set(this.resource.getUsage());
            this.quotaLimit.set(this.resource.getQuota().getQuota());
            if (log.isDebugEnabled())
                log.debug(this + STRINGS[8] + this.quotaLimit + STRINGS[9] + this.usage);
        }

    }

    /**
     * Each pattern is compiled again on every call. The method returns true at the first pattern
     * that matches.
     */
    public static boolean isExcluded(String filter) {
        for (int u = 0; u < patterns.length; u++) {
            RE r = new RE(patterns[u]);
            if (r.match(filter)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return STRINGS[13] + this.resource.getFriendlyName() +
                STRINGS[12];
    }

    /**
     * A one-character input gets an extra XOR with 0x4a before the shared key is applied.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4a;
        }
        return unmask(chars, STRING_KEY);
    }

    /**
     * Changes the given array in place, XORing character i with key[i % key.length], then interns
     * the result.
     */
    private static String unmask(char[] chars, int[] key) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key[i % key.length];
        }
        return new String(chars).intern();
    }
}
