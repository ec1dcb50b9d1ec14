/*
 * Closes a socket channel after it has been idle too long, or when a task signal asks for a kill
 * or stop, and runs as its own thread. The run loop wakes every pollIntervalMs and first turns a
 * kill or stop on the TaskSignal into the stopped state. It then returns if finish() was called.
 * While the watchdog is active the thread waits in an inner loop and no idle time builds up. Once
 * it is deactivated, or once the signal is set, each pass adds one interval to idleCounter under
 * the object lock, and resetIdle() clears the counter under the same lock. When the watchdog is
 * stopped, or the counter passes timeoutMs, shutdown() records a status, marks the watchdog closed
 * and closes the channel.
 */
package com.dalralin.backup.server.net;

import com.dalralin.backup.server.task.TaskSignal;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Class maintains an inactivity timer for a socket channel. If the channel is
 * presumed to be idle, then the watchdog will shut down the channel.
 */
public class ConnectionWatchdog extends Thread {

    private static Logger log = Logger.getLogger(ConnectionWatchdog.class
            .getName());
    /**
     * Static, so it is shared by every watchdog; it sets both the sleep length and the amount
     * added to idleCounter per pass, so idle time is counted in whole intervals.
     */
    protected static int pollIntervalMs = 500;
    /**
     * While true, the run loop parks in its inner wait and idle time does not accumulate; the
     * constructor and activate() set it, and deactivate() and finish() clear it.
     */
    private final AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Set only by finish(); the run loop returns on the next pass that sees it, without calling
     * shutdown() on that pass.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Set once a kill or stop signal is seen; after that every pass calls shutdown(), which then
     * keeps the signal's status instead of writing the timeout message.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    private int timeoutMs;
    /**
     * Milliseconds of idle time counted so far; after construction it is changed only under the
     * object lock.
     */
    private int idleCounter;
    private SocketChannel channel;
    /**
     * Set by shutdown() and never cleared; isClosed() reports it.
     */
    private boolean closed;
    private String remoteAddress;
    private String statusMessage;
    private TaskSignal signal;
    /**
     * Indices 2, 0 and 1 build the timeout message in shutdown(); 4 and 6 are the kill and stop
     * statuses; 3, 5 and 7 are trace lines.
     */
    private static final String[] STRINGS = new String[]{decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")};

    /**
     * Reverses the XOR scrambling applied to the message strings.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with one of five keys chosen by its index modulo 5, so the
            // key sequence repeats every five characters; the result is interned.
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private void setStatus(String message) {
        statusMessage = message;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isStopped() {
        return stopped.get();
    }

    public String getStatus() {
        return statusMessage;
    }

    /**
     * Class constructor
     *
     * @param timeoutMs Number of milliseconds before connection is aborted
     * @param channel   Channel to be watched
     */
    public ConnectionWatchdog(int timeoutMs, SocketChannel channel,
                              TaskSignal signal) {
        this.timeoutMs = timeoutMs;
        idleCounter = 0;
        this.channel = channel;
        this.active.set(true);
        this.finished.set(false);
        this.closed = false;
        this.stopped.set(false);
        statusMessage = new String();
        this.signal = signal;
        // The channel must already be connected, because the peer's host address is read from its
        // socket here.
        this.remoteAddress = new String(this.channel.socket()
                .getInetAddress().getHostAddress());
    }

    /**
     * Reset the idle counter
     */
    synchronized public void resetIdle() {
        idleCounter = 0;
    }

    /**
     * Finish the watchdog
     */
    synchronized public void finish() {
        // Setting finished before deactivate() means that once the run loop leaves its active
        // wait, it returns on its next pass.
        this.finished.set(true);
        this.deactivate();
    }

    /**
     * Enable the watchdog
     */
    synchronized public void activate() {
        this.active.set(true);
    }

    /**
     * Disable the watchdog
     */
    synchronized public void deactivate() {
        // Clearing the counter here means idle time is measured from the moment the watchdog is
        // deactivated.
        idleCounter = 0;
        this.active.set(false);
    }

    /**
     * Set a new timeout value
     *
     * @param timeoutMs Number of milliseconds before connection is aborted
     */
    synchronized public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    private void markStopped() {
        stopped.set(true);
    }

    /**
     * Closes the watched channel, recording a timeout message unless a stop
     * reason was already set.
     */
    private void shutdown() {
        // If there were no other close reasons give, this stream
        // will timeout
        if (!stopped.get()) {
            // timeoutMs / 1000 is integer division, so 2500 ms reads as 2 seconds and anything
            // under 1000 reads as 0.
            setStatus(STRINGS[2] + (timeoutMs / 1000)
                    + STRINGS[0] + remoteAddress
                    + STRINGS[1]);
        }

        closed = true;
        if (log.isDebugEnabled()) {
            log.debug(statusMessage);
        }

        try {
            // A failed close is ignored; closed is already true, so callers see the watchdog as
            // closed either way.
            channel.close();
        } catch (final IOException e) {
            // Nothing
        }
    }

    @Override
    public void run() {
        // Read once when the thread starts, so later changes to AgentSocket.debugMode don't affect
        // this watchdog.
        boolean testMode = AgentSocket.debugMode;

        while (true) {
            try {
                Thread.sleep(pollIntervalMs);

                checkSignal:
                if (signal != null) {
                    // Skipped once stopped, so the first kill or stop status recorded is the one
                    // kept.
                    if (!stopped.get()) {

                        if (signal.isKill()) {
                            setStatus(STRINGS[4]);
                            if (log.isTraceEnabled()) {
                                log.trace(statusMessage);
                            }

                            markStopped();

                            // Outside test mode a kill leaves the block here, so the stop check is
                            // skipped; in test mode both checks run, and a stop can overwrite the
                            // kill status.
                            if (!testMode) {
                                break checkSignal;
                            }
                        }

                        if (signal.isStop()) {
                            setStatus(STRINGS[6]);
                            if (log.isTraceEnabled()) {
                                log.trace(statusMessage);
                            }

                            markStopped();
                        }
                    }
                }

                // Checked before any counting, and even when stopped, so a finished watchdog exits
                // on this pass.
                if (finished.get()) {
                    if (log.isTraceEnabled()) {
                        log.trace(STRINGS[7]);
                    }
                    return;
                }

                if (!stopped.get()) {
                    if (active.get()) {
                        if (log.isTraceEnabled()) {
                            log.trace(STRINGS[5]);
                        }
                        // Waits in pollIntervalMs steps until deactivated or until the signal is
                        // set; in test mode it leaves after one sleep.
                        while (active.get()) {
                            if (signal != null) {
                                if (signal.isSignalSet()) {
                                    break;
                                }
                            }

                            Thread.sleep(pollIntervalMs);

                            if (testMode) {
                                break;
                            }
                        }

                        if (log.isTraceEnabled()) {
                            log.trace(STRINGS[3]);
                        }
                    }
                }
            } catch (final InterruptedException e) {
                // Suppress interrupt & continue processing
                if (!stopped.get() && !testMode) {
                    // An interrupt normally skips the counting for this pass; once stopped, or in
                    // test mode, it falls through so the shutdown check still runs.
                    continue;
                }
            }

            // With timeoutMs 2000 and a 500 ms interval, the counter reads 500, 1000, 1500, 2000
            // and 2500, and only the fifth pass exceeds the timeout; the lock keeps resetIdle()
            // from interleaving with this update.
            synchronized (this) {
                idleCounter += pollIntervalMs;

                // Watchdog has timed out
                if (stopped.get() || (idleCounter > timeoutMs)) {
                    // shutdown() does not end the loop, so a stopped watchdog calls it again on
                    // each later pass until finish() is called.
                    shutdown();
                }
            }
        }
    }
}
