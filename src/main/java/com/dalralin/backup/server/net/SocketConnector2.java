/*
 * Opens a TCP SocketChannel to a host with an upper bound on how long the caller waits.
 * connectHost resolves the host name and passes the address to connect, which starts a
 * ConnectAttempt thread to perform the blocking open. The calling thread polls that attempt every
 * CONNECT_POLL_MS. It returns the channel once set, rethrows the attempt's IOException, or throws
 * InterruptedIOException once the waited time passes timeoutMs.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

public class SocketConnector2 {

    /**
     * Indices 0, 2 and 1 build the timeout message around the host name and timeout; 3 and 4 wrap
     * the host name that could not be resolved.
     */
    private static final String[] STRINGS = new String[]{decode(""), decode(""),
            decode(""), decode(""), decode("")};
    /**
     * Serves as both the sleep between polls and the step added to the waited total, so the
     * timeout is only checked in 100 ms steps.
     */
    private static final int CONNECT_POLL_MS = 100;

    /**
     * Reverses the XOR scrambling applied to the message strings.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Runs SocketChannel.open(address), which connects in blocking mode, on its own thread so the
     * caller can stop waiting; on success it stores the channel, and on failure it keeps the
     * exception.
     */
    static class ConnectAttempt extends Thread {

        /**
         * volatile so the polling thread sees the channel as soon as the attempt thread stores it.
         */
        private volatile SocketChannel channel = null;
        private InetSocketAddress address = null;
        private IOException error = null;

        public ConnectAttempt(InetSocketAddress address) {
            this.address = address;
        }

        @Override
        public void run() {
            SocketChannel sc = null;
            try {
                sc = SocketChannel.open(address);
            } catch (final IOException e) {
                error = e;
                return;
            }
            // Stored only after open returns, so a non-null channel is already connected.
            channel = sc;
        }

        public boolean isConnected() {
            if (channel == null) {
                return false;
            }
            return true;
        }

        public boolean hasError() {
            if (error == null) {
                return false;
            }
            return true;
        }

        public SocketChannel getChannel() {
            return channel;
        }

        public IOException getError() {
            return error;
        }
    }

    public static SocketChannel connect(InetAddress remoteAddress,
                                        int port, int timeoutMs) throws InterruptedIOException,
            IOException {
        SocketChannel sc = null;
        InetSocketAddress address = null;

        address = new InetSocketAddress(remoteAddress, port);

        final ConnectAttempt ca = new ConnectAttempt(address);
        ca.start();

        // Counts slept intervals, not wall-clock time; with timeoutMs 250 the total reaches 100,
        // 200 and then 300, and the loop gives up after that third sleep without checking the
        // attempt again.
        int msWaited = 0;
        while (true) {
            if (ca.isConnected()) {
                sc = ca.getChannel();
                return sc;
            }
            if (ca.hasError()) {
                throw ca.getError();
            }

            // An interrupt is swallowed, and the interval still counts as fully waited.
            try {
                Thread.sleep(CONNECT_POLL_MS);
            } catch (final InterruptedException e) {
            }
            msWaited += CONNECT_POLL_MS;

            if (msWaited > timeoutMs) {
                break;
            }
        }

        // Reached only when the waited total passes timeoutMs; the attempt thread is not stopped
        // here.
        throw new InterruptedIOException(STRINGS[0]
                + remoteAddress.getHostName() + STRINGS[2] + timeoutMs
                + STRINGS[1]);
    }

    public static SocketChannel connectHost(String remoteHost, int port,
                                            int timeoutMs) throws ServerException, IOException {
        InetAddress remoteAddress = null;
        try {
            // A resolution failure becomes a ServerException that keeps the original as its cause,
            // while connection failures from connect propagate as IOException.
            remoteAddress = InetAddress.getByName(remoteHost);
        } catch (final UnknownHostException e) {
            throw new ServerException(STRINGS[3] + remoteHost
                    + STRINGS[4], e);
        }

        return connect(remoteAddress, port, timeoutMs);
    }
}
