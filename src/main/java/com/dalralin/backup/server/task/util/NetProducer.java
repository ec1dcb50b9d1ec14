/*
 * Runs as a thread that receives batches of blocks from an agent socket, checks each batch against
 * a 16-byte digest sent by the peer, and passes pooled Block objects to a shared
 * ProducerConsumerQueue. run calls read repeatedly; read parses the message header, reads each
 * block's header and body into blocks borrowed from blockPool, and stages them in tmpQueue. run
 * then moves them into the queue through addToQueue. A failure is stored by setError, which also
 * sets mustStop, and another thread can rethrow it with throwExceptionIfError; the atomic counters
 * let other threads read statistics while it runs.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.net.AgentMessage;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.ChecksumDigest;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class NetProducer extends Thread {

	private static Logger logger = Logger.getLogger(NetProducer.class.getName());

	private static final String[] messages;

	private ProducerConsumerQueue queue = null;
	/**
	 * Holds the blocks of the batch being read until run hands them to the queue; clearTmpQueue
	 * empties it at the start of each batch, returning any leftovers to the pool.
	 */
	private Queue tmpQueue = new LinkedList();
	private TaskRun run = null;
	private TaskSignal signal = null;
	private AgentSocket sock = null;
	/**
	 * Milliseconds spent inside read, summed across batches; time waiting on the full queue goes
	 * to queueWaitTime instead.
	 */
	private AtomicLong transferTimeElapsed = new AtomicLong(0L);
	private AtomicLong queueWaitTime = new AtomicLong(0L);
	private int blockSize = 0;
	private int numBlocksPerRead = 0;
	private int encType = 0;
	private AgentMessage encMsg = null;
	private Throwable error = null;
	/**
	 * Counts every byte taken from the wire (message payload, block headers and bodies), while
	 * totalBytesOfBlockDataRead counts block bodies only.
	 */
	private AtomicLong totalBytesRead = new AtomicLong(0L);
	private AtomicLong totalBytesOfBlockDataRead = new AtomicLong(0L);
	private AtomicLong totalNumberOfBlocksRead = new AtomicLong(0L);
	private ChecksumDigest hash = new ChecksumDigest();
	private ByteBuffer md5SumBuf = null;
	/**
	 * md5Sum receives the peer's digest through md5SumBuf, and md5SumComputed holds the local
	 * digest of the same bytes for comparison.
	 */
	private byte md5Sum[] = null;
	private byte md5SumComputed[] = null;
	private ByteBuffer blockHeaderBuf = null;
	private byte[] blockHeaderArray = null;
	private GenericObjectPool blockPool = null;

	private class ReadStats {
		public long bytesRead = 0L;
		public long blocksRead = 0L;

		private ReadStats() {

		}
	}

	public NetProducer(ProducerConsumerQueue queue, GenericObjectPool blockPool, TaskSignal signal, TaskRun run, AgentSocket sock, AgentMessage encMsg, int blockSize, int numBlocksPerRead, int encType) {
		this.queue = queue;
		this.blockPool = blockPool;
		this.signal = signal;
		this.run = run;
		this.sock = sock;
		this.blockSize = blockSize;
		this.numBlocksPerRead = numBlocksPerRead;
		this.encType = encType;
		this.encMsg = encMsg;

		hash = new ChecksumDigest();
		md5Sum = new byte[16];
		md5SumComputed = new byte[16];
		md5SumBuf = ByteBuffer.wrap(md5Sum);
		// Block header layout is an 8-byte index, a 1-byte type, a 16-byte checksum and a 4-byte
		// length, 29 bytes in all.
		blockHeaderArray = new byte[8 + 1 + 16 + 4];
		blockHeaderBuf = ByteBuffer.wrap(blockHeaderArray);

	}

	public void run() {
		if (logger.isDebugEnabled())
			logger.debug(messages[0]);

		long blockStart = 0;
		long blockEnd = 0;

		try {

			while (!queue.mustStop()) {
				signal.checkInterrupt();
				blockStart = System.currentTimeMillis();

				// read returns null only for the end-of-stream tag; any other problem arrives as
				// an exception.
				ReadStats stats = read();
				blockEnd = System.currentTimeMillis();

				// EOF reached?
				if (stats == null)
					break;

				long elapsed = blockEnd - blockStart;
				transferTimeElapsed.addAndGet(elapsed);

				totalBytesOfBlockDataRead.addAndGet(stats.bytesRead);
				totalNumberOfBlocksRead.addAndGet(stats.blocksRead);

				/* Re-trying to add blocks to the main queue if full */
				while (!tmpQueue.isEmpty() && !queue.mustStop()) {
					signal.checkInterrupt();

					// Blocks move one at a time, so if mustStop is set partway through, the rest
					// stay in tmpQueue until the next clearTmpQueue.
					Block block = (Block) tmpQueue.poll();
					addToQueue(block);

				} /* End of while (!tmpQueue.isEmpty() { */

				signal.checkInterrupt();
			} /* End of while (!queue.mustStop()) { */

		} catch (InterruptedException e) {
			if (logger.isDebugEnabled())
				logger.debug(messages[1]);
			setError(e);
		} catch (ServerException e) {
			setError(e);
		} catch (InvalidArgumentException e) {
			setError(e);
		} catch (Throwable e) {
			setError(e);
		} finally {
			// Runs on normal end and on failure alike, so the consumer side always learns the
			// producer is finished.
			if (queue != null)
				queue.setMayStop(true);
			if (logger.isDebugEnabled())
				logger.debug(messages[2]);
		}
	}

	public long getQueueWaitTime() {
		return queueWaitTime.get();
	}

	public long getTotalBytesRead() {
		return totalBytesRead.get();
	}

	public long getTotalBytesOfBlockDataRead() {
		return totalBytesOfBlockDataRead.get();
	}

	public long getTotalNumberOfBlocksRead() {
		return totalNumberOfBlocksRead.get();
	}

	public long getTransferTimeElapsed() {
		long l = transferTimeElapsed.get();

		// Clamped to 1 ms so the rate methods never divide by zero; for example, 5000 bytes with
		// no measured time gives 5000 / 0.001 = 5,000,000 bytes per second.
		if (l == 0)
			l = 1L;

		return l;
	}

	public synchronized Throwable getError() {
		return this.error;
	}

	/**
	 * Only reached from throwExceptionIfError, which has already checked that error is non-null.
	 */
	private synchronized ServerException getErrorAsServerException() {
		ServerException ex = null;

		// Detect if already is an ServerException object.
		if (ServerException.class.isAssignableFrom(this.error.getClass())) {
			ex = (ServerException) this.error;
		} else {
			ex = new ServerException(this.error.getMessage(), this.error);
		}

		return ex;
	}

	/**
	 * This method throws whatever exception has occured while running.
	 * 
	 * @throws InterruptedException
	 * @throws UncheckedInterruptedException
	 * @throws ServerException
	 */
	public synchronized void throwExceptionIfError() throws InterruptedException, UncheckedInterruptedException, ServerException {
		// Interruptions are rethrown unchanged so callers can keep their cancellation handling;
		// any other Throwable reaches the caller as a ServerException, wrapped if it is not one
		// already.
		if (error != null) {
			if (InterruptedException.class.isAssignableFrom(error.getClass())) {
				throw (InterruptedException) error;
			} else if (UncheckedInterruptedException.class.isAssignableFrom(error.getClass())) {
				throw (UncheckedInterruptedException) error;
			} else {
				throw getErrorAsServerException();
			}

		}
	}

	private synchronized void setError(Throwable error) {
		this.error = error;
		// Setting mustStop ends run's loops and the retry loop in addToQueue.
		queue.setMustStop(true);
	}

	public double getBytesPerSecond() {
		// Based on totalBytesRead, so headers and message payload are included; 2,000,000 bytes
		// over 4000 ms gives 500,000.
		return (getTotalBytesRead() / (getTransferTimeElapsed() / 1000.0));
	}

	public double getBlocksPerSecond() {
		return (getTotalNumberOfBlocksRead() / (getTransferTimeElapsed() / 1000.0));
	}

	private Block getBlockObject() throws ServerException {
		try {
			return (Block) blockPool.borrowObject();
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	private void returnBlockObject(Block block) {
		try {
			blockPool.returnObject(block);
		} catch (Throwable e) {
			// A failed return is only logged, so clearTmpQueue keeps emptying the queue.
			logger.error(messages[3], e);
		}
	}

	private void clearTmpQueue() throws InterruptedException {
		Block block = null;
		while ((block = (Block) tmpQueue.poll()) != null) {
			signal.checkInterrupt();

			returnBlockObject(block);
		}
	}

	private ReadStats read() throws ServerException, InterruptedException, InvalidArgumentException {
		ReadStats stats = new ReadStats();
		int size = 0;
		long tag = 0L;
		int i = 0;
		Block block = null;

		try {
			encMsg.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}

		// receive has loaded the next message into encMsg; its available bytes are counted before
		// the fields are read.
		totalBytesRead.addAndGet(encMsg.available());

		// The first field selects the outcome: one tag raises an error, one means end of stream,
		// and only the third starts a batch.
		tag = encMsg.readInt();

		if (tag == 3790071283L)
			throw new ServerException(messages[8]);
		if (tag == 3790072048L)
			return null;
		if (tag != 3790072814L)
			throw new ServerException(messages[16] + tag + messages[9]);

		size = encMsg.readShort();

		if (logger.isTraceEnabled())
			logger.trace(messages[4] + size + messages[5]);

		// A batch may not hold more blocks than numBlocksPerRead, which caps how many pooled
		// blocks one batch can stage.
		if (size > numBlocksPerRead)
			throw new ServerException(messages[13] + size + messages[12] + numBlocksPerRead + messages[9]);

		clearTmpQueue();

		/* Reset the counters for this read */
		stats.bytesRead = 0;
		stats.blocksRead = 0;

		// The digest covers, in order, every 29-byte header followed by its block body for all
		// blocks of the batch.
		hash.reset();

		/*
		 * Expecting the data block that will follow as soon as the header block gets parsed
		 */
		sock.expectCommand(3790072558L);

		for (i = 0; i < size; i++) {
			block = getBlockObject();

			blockHeaderBuf.clear();
			// The header bytes read are added to totalBytesRead from the buffer position after the
			// read.
			sock.readBuffer(blockHeaderBuf);
			totalBytesRead.addAndGet(blockHeaderBuf.position());
			hash.update(blockHeaderArray, 0, blockHeaderArray.length);

			int pos = 0;
			try {
				block.index = ByteCodec.readLong(blockHeaderArray, pos);
				pos += 8;
				block.type = ByteCodec.readByte(blockHeaderArray, pos);
				pos += 1;
				System.arraycopy(blockHeaderArray, pos, block.checksum, 0, 16);
				pos += 16;
				block.length = (int) ByteCodec.readInt(blockHeaderArray, pos);
				pos += 4;
			} catch (UtilException e) {
				throw new ServerException(e);
			}

			if (logger.isTraceEnabled()) {
				logger.trace(messages[23] + block.index + messages[10] + block.type + messages[22] + block.version + messages[15] + ByteCodec.toHex(block.checksum) + messages[21] + block.length + messages[9]);
			}

			// Receiving block contents.
			if (block.length > 0) {
				// A zero-length block reads and hashes no body, but it is still staged and counted
				// in blocksRead.
				ByteBuffer buf = block.buffer();
				buf.position(0);

				assert block.length >= 0 && block.length <= buf.capacity() : messages[20] + block.length + messages[6] + buf.capacity();

				// The limit makes readBuffer fill exactly block.length bytes starting at position
				// 0 of the pooled buffer.
				buf.limit(block.length);

				if (logger.isTraceEnabled())
					logger.trace(messages[17] + buf.position() + messages[14] + buf.limit() + messages[18] + 0 + messages[11] + block.length);

				sock.readBuffer(buf);
				totalBytesRead.addAndGet(block.length);

				if (logger.isTraceEnabled())
					logger.trace(messages[7] + buf.position() + messages[14] + buf.limit() + messages[18] + 0 + messages[11] + block.length);

				if (logger.isTraceEnabled())
					logger.trace(messages[19] + block.array().length + messages[18] + 0 + messages[11] + block.length);

				hash.update(block.array(), 0, block.length);

				block.offset = 0;

				stats.bytesRead += block.length;

			}

			// Blocks are only staged here; none reach the shared queue until read returns, so a
			// digest mismatch throws before consumers see any block of the batch.
			addToTmpQueue(block);
			block = null;
			stats.blocksRead++;
		}

		try {
			// The local digest is finished before the peer's value is read, so the two can be
			// compared directly.
			hash.digest(md5SumComputed, 0, 16);
		} catch (DigestException e) {
			throw new ServerException(e);
		}

		sock.expectCommand(3790072559L);

		md5SumBuf.clear();
		sock.readBuffer(md5SumBuf);

		// isEqual compares the whole arrays; a mismatch fails the batch, and run turns the
		// exception into the stored error.
		if (!MessageDigest.isEqual(md5Sum, md5SumComputed))
			throw new ServerException("Block data checksum mismatch: received " + ByteCodec.toHex(md5Sum) + ", computed " + ByteCodec.toHex(md5SumComputed));

		return stats;
	}

	private void addToTmpQueue(Block block) throws InterruptedException {
		tmpQueue.offer(block);
	}

	private void addToQueue(Block block) throws InterruptedException {
		if (block == null) {
			return;
		}

		boolean added = false;

		long blockStart = System.currentTimeMillis();
		do {
			signal.checkInterrupt();

			// Try putting block in queue
			try {
				// Each offer waits at most 500 ms, and the loop rechecks the interrupt signal and
				// mustStop between attempts; an InterruptedException from offer only ends that
				// attempt.
				added = queue.offer(block, 500L);
			} catch (InterruptedException e) {

			}
		} while (!added && !queue.mustStop());
		long blockEnd = System.currentTimeMillis();
		long elapsed = blockEnd - blockStart;
		// The measured wait spans all retries for this block.
		queueWaitTime.addAndGet(elapsed);

	}

	// Reverses the XOR encoding of a message table entry.
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys chosen by its index modulo 5, so index 7
		// uses key 62; the result is interned.
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 83;
				break;
			case 1:
				key = 18;
				break;
			case 2:
				key = 62;
				break;
			case 3:
				key = 117;
				break;
			default:
				key = 120;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}

	static {
		/* Message table, stored encoded and decoded on class load */
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		// Decoded once when the class loads, and every logging and exception call indexes into
		// messages by position.
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++)
			decoded[index] = decode(encoded[index]);
		messages = decoded;
	}
}
