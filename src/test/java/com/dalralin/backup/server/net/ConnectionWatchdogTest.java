/*
 * Runs ConnectionWatchdog on a connected loopback channel with a 200 ms limit and a 20 ms poll
 * interval. Idle time counts only after deactivate; resetIdle restarts it, and a kill signal
 * closes the channel and stops the watchdog. The watchdog closes a channel that sits idle past the
 * limit. It leaves the channel open while resets keep coming and while it has not been
 * deactivated. tearDown calls finish, waits for the thread to end and restores the static poll
 * interval.
 */
package com.dalralin.backup.server.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.task.TaskSignal;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectionWatchdogTest {
	private ServerSocketChannel server;
	private SocketChannel channel;
	private SocketChannel accepted;
	private TaskSignal signal = new TaskSignal();
	private ConnectionWatchdog watchdog;
	private int pollInterval;

	@Before
	public void connect() throws Exception {
		// The poll interval is a shared static, so it is saved here for tearDown to restore before
		// other tests run.
		pollInterval = ConnectionWatchdog.pollIntervalMs;
		ConnectionWatchdog.pollIntervalMs = 20;
		// Port 0 lets the system choose any free port.
		server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		channel = SocketChannel.open(server.getLocalAddress());
		// The accepted peer stays open, so the channel is closed only by the watchdog.
		accepted = server.accept();
		watchdog = new ConnectionWatchdog(200, channel, signal);
		watchdog.start();
	}

	@After
	public void close() throws Exception {
		watchdog.finish();
		watchdog.join(2000);
		// After finish, the watchdog thread must end within 2 s.
		assertFalse(watchdog.isAlive());
		ConnectionWatchdog.pollIntervalMs = pollInterval;
		channel.close();
		accepted.close();
		server.close();
	}

	@Test
	public void closesAChannelThatMakesNoProgressDuringIO() throws Exception {
		// the socket deactivates the watchdog while it waits on the channel
		watchdog.deactivate();
		// 600 ms is three times the 200 ms limit with no call to resetIdle.
		Thread.sleep(600);
		assertFalse(channel.isOpen());
		assertTrue(watchdog.isClosed());
		assertFalse(watchdog.isStopped());
	}

	@Test
	public void keepsAChannelOpenWhileDataMoves() throws Exception {
		watchdog.deactivate();
		// Thirty resets 20 ms apart span about 600 ms, but no single gap comes near 200 ms.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(20);
			watchdog.resetIdle();
		}
		assertTrue(channel.isOpen());
	}

	@Test
	public void keepsAChannelOpenBetweenReads() throws Exception {
		// The watchdog is never deactivated here, so the idle time is not counted.
		Thread.sleep(600);
		assertTrue(channel.isOpen());
		assertFalse(watchdog.isClosed());
	}

	@Test
	public void closesTheChannelOnAKillSignal() throws Exception {
		signal.setSigKill("killed");
		// 200 ms gives the 20 ms poll several turns to see the signal.
		Thread.sleep(200);
		assertFalse(channel.isOpen());
		assertTrue(watchdog.isStopped());
		assertTrue(watchdog.isClosed());
	}
}
