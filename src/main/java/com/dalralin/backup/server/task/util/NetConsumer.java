/*
 * Takes blocks from a shared producer-consumer queue on its own thread, groups up to
 * numBlocksPerWrite of them into a batch, and sends each batch over an agent socket as a framed
 * stream. A batch is a message header with the block count, then a start marker, then a 29-byte
 * header plus data for each block, then an end marker and a 16-byte digest over all headers and
 * data. Blocks are borrowed from the pool, held in tmpQueue from fillTmpQueue until clearTmpQueue
 * hands them back. Any failure is stored and tells the queue to stop, and throwExceptionIfError
 * rethrows it later.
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
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class NetConsumer extends Thread {
	/**
	 * With p_skipNetworkIO true, run sends nothing and only hands blocks back to the pool.
	 */
	public NetConsumer(ProducerConsumerQueue queue, GenericObjectPool p_blockPool, TaskSignal p_signal, TaskRun p_run, AgentSocket p_sock, AgentMessage p_encMsg, int p_numBlocksPerWrite, int p_maxTries, boolean p_skipNetworkIO) {
		super();
		this.queue = queue;
		blockPool = p_blockPool;
		signal = p_signal;
		run = p_run;
		sock = p_sock;
		encMsg = p_encMsg;
		numBlocksPerWrite = p_numBlocksPerWrite;
		maxTries = p_maxTries;
		skipNetworkIO = p_skipNetworkIO;
		init();
	}
	
	/**
	 * Passes skipNetworkIO as false; init runs again after the delegated constructor, so the
	 * buffers are allocated anew and the byte counter is reset to zero.
	 */
	public NetConsumer(ProducerConsumerQueue queue, GenericObjectPool p_blockPool, TaskSignal p_signal, TaskRun p_run, AgentSocket p_sock, AgentMessage p_encMsg, int p_numBlocksPerWrite, int p_maxTries) {
		this(queue,p_blockPool,p_signal,p_run,p_sock,p_encMsg,p_numBlocksPerWrite,p_maxTries,false);
		init();
	}
	
	/**
	 * The 29-byte header array fits one block header: 8 bytes of index, 1 of type, 16 of checksum
	 * and 4 of length. Both arrays are wrapped so the socket can write them as buffers.
	 */
	private void init() {
		hash = new ChecksumDigest();
		md5Sum = new byte[16];
		md5SumBuf = ByteBuffer.wrap(md5Sum);
		blockHeaderArray = new byte[29];
		blockHeaderBuf = ByteBuffer.wrap(blockHeaderArray);
		totalBytesWritten = 0L;
	}

	public synchronized Throwable getError() {
		return error;
	}
	
	/**
	 * Requires a non-null error, checked by the caller under the same lock. A ServerException is
	 * returned as is; anything else is wrapped with its message and cause.
	 */
	private synchronized ServerException getErrorAsServerException() {
		ServerException e = null;
		if(ServerException.class.isAssignableFrom(error.getClass())) {
			e = (ServerException)error;
		} else {
			e = new ServerException(error.getMessage(),error);
		}
		return e;
	}

	/**
	 * Interrupt types are rethrown unchanged so the caller's interrupt handling still sees them;
	 * every other stored error comes out as a ServerException. Nothing happens when no error was
	 * stored.
	 */
	public synchronized void throwExceptionIfError() throws InterruptedException, UncheckedInterruptedException, ServerException {
		if(error != null ) {
			if(InterruptedException.class.isAssignableFrom(error.getClass())) {
				throw (InterruptedException)error;
			} else if (UncheckedInterruptedException.class.isAssignableFrom(error.getClass())) {
				throw (UncheckedInterruptedException)error;
			} else {
			  throw getErrorAsServerException();
			}
		}
	}
	
	/**
	 * Setting mustStop after storing the error lets the producing side see the failure and stop
	 * filling the queue.
	 */
	private synchronized void setError(Throwable error) {
		this.error = error;
		queue.setMustStop(true);
	}

	@Override
	public void run() {
		boolean onceMode = CPUserDir.onceMode;
		if(logger.isDebugEnabled()) {
			logger.debug(messages[3]);
		}
		
		int writeSize = -1;
		try {
			while(!queue.consumerShouldStop()) {
				signal.checkInterrupt();
				// In skip mode a batch is pulled and handed straight back to the pool; outside
				// onceMode, write is never reached.
				if(skipNetworkIO) {
					fillTmpQueue();
					clearTmpQueue();
					if(!onceMode) {
						continue;
					}
				} 
				writeSize = write();
				if(logger.isDebugEnabled()) {
					logger.debug(totalBytesWritten + messages[2]);
				}
				if(writeSize == -1) {
					if(!onceMode) {
					  break; 
					}
				}
  		  // Blocks from the batch just written go back to the pool, so the next fillTmpQueue
  		  // starts with an empty tmpQueue.
  		  clearTmpQueue();
				signal.checkInterrupt();
				if(onceMode) {
					break;
				}
			}
		} catch(InterruptedException e) {
			if(logger.isDebugEnabled()) {
				logger.debug(messages[1]);
			}
			setError(e);
		} catch (ServerException e) {
			setError(e);
		} catch (Throwable e) {
			setError(e);
		} finally {
		  // On every exit, normal or failing, mayStop is set and any blocks still held are
		  // returned, so none stay borrowed from the pool.
		  if(queue != null) {
		  	 queue.setMayStop(true);
		  }
		  if(tmpQueue != null) {
		  	clearTmpQueue();
		  }
		  if(logger.isDebugEnabled()) {
			  logger.debug(messages[4]);
			}
		}
	}
	
	/**
	 * Function returns the current block to the pool so it can be reused.
	 */
	private void returnBlockObject(Block currentBlock) {
		// A failure to return a block is only logged, so a pool problem never aborts the cleanup
		// loops that call this.
		try {
			blockPool.returnObject(currentBlock);
		} catch (Throwable t) {
			logger.error(messages[0],t);
		}
	}

	/**
	 * Function exists to clear the temporary queue
	 */
	private void clearTmpQueue() {
		Block currentBlock = null;
		boolean onceMode = CPUserDir.onceMode;
		// Outside onceMode this empties tmpQueue; in onceMode it returns only the first block.
		do {
			currentBlock = (Block)tmpQueue.poll();
			if(currentBlock == null) {
				break;
			}
			returnBlockObject(currentBlock);
			if(onceMode) {
				break;
			}
		} while(true);
	}
	
	private void fillTmpQueue() throws InterruptedException {
		boolean onceMode = CPUserDir.onceMode;
		// Stops at numBlocksPerWrite blocks or once the consumer should stop, so a batch may be
		// smaller, even empty. An interrupt during the 500 poll is swallowed, but
		// signal.checkInterrupt on the next pass still reports it.
		while(tmpQueue.size() < numBlocksPerWrite) {
			if(queue.consumerShouldStop()) {
				break;
			}
			currentBlock = null;
			signal.checkInterrupt();
  		try {
				currentBlock = (Block)queue.poll(500L);
			} catch (InterruptedException ignored) {}
			if(currentBlock == null) {
				continue;
			}
			tmpQueue.offer(currentBlock);
			if(onceMode) { 
				break;
			}
		}
	}
	
	private void writeBlockStream() throws ServerException, InterruptedException {	
		boolean onceMode = CPUserDir.onceMode;
		// Stream start marker
		sock.writeInt(3790072558L);
		// Each byte written is added to totalBytesWritten, and write uses that to work out its
		// total for one call.
		totalBytesWritten += 4L;
	
		// Checksum covers block headers and block data
		hash.reset();
		// The reset makes each digest cover only this batch's headers and data.
		int numBlocksRead = 0;
		Iterator it = tmpQueue.iterator();
		while(it.hasNext()) {
			// When the queue must stop, the blocks left are skipped, but the end marker and digest
			// for the blocks already sent still follow.
			if(queue.mustStop()) { break; }
			blockHeaderBuf.clear();
			// clear puts the buffer back at position 0; headerBufPos counts the encoded bytes and
			// ends at 29 (8+1+16+4).
			headerBufPos = 0;
		  currentBlock = (Block)it.next();

			signal.checkInterrupt();
			
			if(logger.isTraceEnabled()) {
				logger.trace(messages[5] + currentBlock.toString());
			}
			
		  try {
	      ByteCodec.encodeLong(blockHeaderArray, headerBufPos, currentBlock.index);
	      headerBufPos += 8;
	      ByteCodec.encodeByte(blockHeaderArray, headerBufPos, currentBlock.type);
	      headerBufPos++;
	      // Write checksum
	      System.arraycopy(currentBlock.checksum, 0, blockHeaderArray, headerBufPos, 16);
	      headerBufPos += 16;
	      // Write block length
	      ByteCodec.encodeInt(blockHeaderArray, headerBufPos, currentBlock.length);
	      headerBufPos += 4;
      } catch (UtilException e) {
        throw new ServerException(e);
      }
      // Updates checksum
      hash.update(blockHeaderArray, 0, headerBufPos);
	    blockHeaderBuf.limit(headerBufPos);
	    sock.writeBuffer(blockHeaderBuf);
			totalBytesWritten += headerBufPos;

			// Updates checksum
			hash.update(currentBlock.data,currentBlock.offset,currentBlock.length);
			
			// Sends block data
			currentBlock.buffer.position(currentBlock.offset);
			// Position and limit frame the block's bytes: with offset 64 and length 100, bytes 64
			// through 163 are sent.
			currentBlock.buffer.limit(currentBlock.offset + currentBlock.length);
			sock.writeBuffer(currentBlock.buffer);
			totalBytesWritten += currentBlock.length;
			numBlocksRead++;
			if(onceMode) {
				break;
			}
		}
		
		// The buffer goes back to position 0 and limit 16, so all of md5Sum is sent once digest
		// has filled it.
		md5SumBuf.clear();
		try {
			hash.digest(md5Sum, 0, 16);
		} catch (DigestException e) {
			throw new ServerException(e);
		}
		// Sends stream end marker and checksum
		sock.writeInt(3790072559L);
		totalBytesWritten += 4L;
		sock.writeBuffer(md5SumBuf);
		totalBytesWritten += 16L;
		return;
	}

	/**
	 * Writes one batch of blocks and returns the number of bytes written by this call
	 * @return totalOfBytesWritten
	 * @throws ServerException
	 * @throws InterruptedException
	 */ 
	public int write() throws ServerException, InterruptedException {
		// Bytes per batch: encMsg.size() for the header, 4 for the start marker, 29 plus length
		// for each block, then 4 and 16 for the end marker and digest. For example, two blocks of
		// 100 bytes give encMsg.size() + 282.
		boolean written = false;
		int writeTries = 0;
		int totalOfBytesWritten = 0;
		long startBytesWritingTo = this.totalBytesWritten;
		
		// Fill up to numBlocksPerWrite blocks
		fillTmpQueue();
			
		// Message header
		encMsg.reset();
		encMsg.writeInt(3790072814L);
		// Send block counter
		encMsg.writeShort(tmpQueue.size());
		totalBytesWritten += encMsg.size();
		encMsg.flush();
		if(logger.isDebugEnabled()) {
			logger.debug(messages[9] + numBlocksPerWrite + messages[7]);
		}
	
		// The body calls writeBlockStream once and breaks; with maxTries zero or less it never
		// runs, and the call throws.
		while(writeTries < maxTries) {
			writeBlockStream();
			writeTries++;
			written = true;
			break;
		}
	
		if (!written) {
			throw new ServerException(messages[8] + writeTries + messages[6]);
		} else {
			totalOfBytesWritten = (int)(totalBytesWritten - startBytesWritingTo);
		}
		return totalOfBytesWritten;
	}

	
	/**
	 * Not synchronized, so a reader on another thread may see a stale value.
	 */
	public long getTotalBytesWritten() {
		return totalBytesWritten;
	}

	private static Logger logger;
	private final AgentSocket sock;
	private final AgentMessage encMsg;
	private final TaskRun run;
	private final TaskSignal signal;
	private final int maxTries;
	private ChecksumDigest hash;
	private ByteBuffer md5SumBuf;
	private byte[] md5Sum;
	private ByteBuffer blockHeaderBuf;
	private byte[] blockHeaderArray;
	private int headerBufPos;
	private Block currentBlock;
	private long totalBytesWritten;
	private final ProducerConsumerQueue queue;
	private final GenericObjectPool blockPool;
	private final int numBlocksPerWrite;
	private Throwable error;
	/**
	 * Holds blocks borrowed from the pool between fillTmpQueue and clearTmpQueue.
	 */
	private LinkedList tmpQueue = new LinkedList();
	private boolean skipNetworkIO = false;
	
	private static final String messages[];
	static {
	  final String obfus[] = new String[10];
		decodeObfusMessages(obfus);
	  messages = obfus;
	  logger = Logger.getLogger(NetConsumer.class.getName());
	}
	
	/**
	 * Each pass turns clearStr into result and stores it in the current slot. The first pass
	 * (encodeStep -1, the default case) fills slot 0, cases 0 through 7 fill slots 1 through 8,
	 * and case 8 fills slot 9 and returns.
	 */
	private static void decodeObfusMessages(final String[] messagesRef) {
	  // start decode
		String[] tmp = messagesRef;
	  int stringCounter = 0;
	  String clearStr = "";
	  for(int encodeStep = -1; true; encodeStep++) {
	    String quadString = clearStr;
	    char[] quadStringArray = quadString.toCharArray();
	    int quadStringArrayLength = quadStringArray.length;
	    int i = 0;
	    while(i < quadStringArrayLength) {
	      char ac[] = quadStringArray;
	      int j = i;
	      ac[j] = (char)(ac[j] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 'O' : 'p' : 'S' : 'E' : '='));
	      i++;
	    }
	    String result = new String(quadStringArray).intern();
	    switch(encodeStep) {
		    case 0: tmp[stringCounter] = result; tmp = messagesRef; stringCounter = 2; clearStr = ""; continue;
		    case 1: tmp[stringCounter] = result; tmp = messagesRef; stringCounter = 3; clearStr = ""; continue;
		    case 2: tmp[stringCounter] = result; tmp = messagesRef; stringCounter = 4; clearStr = ""; continue;
		    case 3: tmp[stringCounter] = result; tmp = messagesRef; stringCounter = 5; clearStr = ""; continue;
		    case 4: tmp[stringCounter] = result; tmp = messagesRef; stringCounter = 6; clearStr = ""; continue;
		    case 5: tmp[stringCounter] = result; tmp = messagesRef; stringCounter = 7; clearStr = ""; continue;
		    case 6: tmp[stringCounter] = result; tmp = messagesRef; stringCounter = 8; clearStr = ""; continue;
		    case 7: tmp[stringCounter] = result; tmp = messagesRef; stringCounter = 9; clearStr = ""; continue;
		    case 8: tmp[stringCounter] = result; return;
		    default: tmp[stringCounter] = result; tmp = messagesRef; stringCounter = 1; clearStr = ""; continue;
	    }
	  }
	}
	
}
