/*
 * Restores one or more backed-up devices of a set by streaming their stored blocks to an agent on
 * the target host. doWork resolves the target host and the set, then for each requested device
 * loads the partition and incremental and calls restoreBlocks. restoreBlocks opens the partition's
 * file layer and block index, sends a header through sendRestoreHeader, and reads entries page by
 * page into pooled blocks. It hands each block through a bounded queue to a NetConsumer thread,
 * which does the network writes, then sends a footer and releases every resource in a finally
 * block. The per-device fields (device, incPoint, rDevice, fileLayer, writer, indexFile) are
 * overwritten on every pass and shared between these methods.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.block.ChainNode;
import com.dalralin.backup.server.filelayer.partition.PartitionSession;
import com.dalralin.backup.server.filelayer.encryption.EncryptionKeyWriter;
import com.dalralin.backup.server.filelayer.bitvector.BlockIndexFile;
import com.dalralin.backup.server.filelayer.bitvector.Cursor;
import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;
import com.dalralin.backup.server.filelayer.journal.JournalWriter;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.net.AgentMessage;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.NetConsumer;
import com.dalralin.backup.server.task.util.ProducerConsumerBlockFactory;
import com.dalralin.backup.server.task.util.ProducerConsumerQueue;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.KeyBlock;
import com.dalralin.util.uuid.UUID;

import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class RestoreWorker extends TaskWorker {
	private static Logger log;

	public static final int BLOCK_SIZE = 256;
	public static final int MAX_RETRIES = 3;

	/**
	 * Shares of one device's progress slice: AUTH is reported once the header handshake succeeds,
	 * and BLOCK plus FINISH are taken out of the slice to leave the range the block loop moves
	 * through.
	 */
	public static final double AUTH_PROGRESS_FRACTION = 0.05D;
	public static final double BLOCK_PROGRESS_FRACTION = 0.10D;
	public static final double FINISH_PROGRESS_FRACTION = 0.05D;

	public static final int PROGRESS_UPDATE_INTERVAL = 100;

	private long setId;
	/**
	 * Entry count of the current incremental's block index; it is the denominator for block-phase
	 * progress and is sent in the restore header.
	 */
	private long totalBlocks;
	/**
	 * Reset at the start of each device and sent to the agent in the footer.
	 */
	private int corruptCount;
	private Vector devices;
	private AgentSocket agentSocket;
	private AgentMessage channel;
	private Host host;
	private Set set;
	private Partition device;
	private Incremental incPoint;
	private RestoreDevices rDevice;
	private String password;
	private boolean useLocalHost;
	private UUID hostUUID;
	private String hostName;
	private Host targetHost;
	private boolean remoteHostCreated;
	private boolean encryptionFlag;
	private boolean compressionFlag;
	private PartitionSession fileLayer;
	private JournalWriter writer;
	private BlockIndexFile indexFile;
	private int blockSize;
	/**
	 * Whole-number share of 100 given to each device, for example 100 / 3 = 33, so three devices
	 * end their slices at 99 rather than 100.
	 */
	private int devicePercent;
	private int progressBase;
	/**
	 * Counts blocks queued since the last progress report and is reset to zero after each report.
	 */
	private int blocksSinceUpdate;
	/**
	 * Filled once by the static initializer below and read by index for every log and exception
	 * message.
	 */
	private static final String[] strings;

	/**
	 * The target defaults to the local host with encryption and compression flags off; setTarget
	 * and the flag setters change this before doWork runs.
	 */
	public RestoreWorker(TaskSignal signal, TaskRun taskRun, long setId, Vector devices,
			String spw) {
		super(signal, taskRun);
		this.setId = setId;
		this.devices = devices;
		this.password = spw;
		this.useLocalHost = true;
		this.encryptionFlag = false;
		this.compressionFlag = false;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		// Position of the current device in the list, used to place its progress slice.
		int deviceIndex = 0;
		try {
			host = taskRun.getHost();
			// The target is chosen three ways: the task's own host; a new Host built from hostName
			// when no UUID is set, which also marks remoteHostCreated for the socket; or a lookup
			// by UUID. With no UUID and no name the run fails.
			if (useLocalHost) {
				targetHost = host;
			} else if (hostUUID == null) {
				if (hostName != null) {
					targetHost = new Host(null, hostName, -1, new Quota(-1L));
					remoteHostCreated = true;
				} else {
					throw new ServerException(strings[56]);
				}
			} else {
				try {
					targetHost = PeerClientFactory.getPeerClientFactory()
							.getHostPeerClient().doGetByPK(hostUUID);
				} catch (OMException e) {
					throw new ServerException(
							strings[54] + hostUUID + strings[4], e);
				} catch (OMNotFoundException e) {
					throw new ServerException(
							strings[49] + hostUUID + strings[57], e);
				}
			}
			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
					strings[61] + host.getHostName()
							+ strings[53]
							+ targetHost.getHostName() + strings[4]));

			try {
				set = PeerClientFactory.getPeerClientFactory()
						.getSetPeerClient().doGetByPK(setId, host);
			} catch (OMException e) {
				ServerException e1 = new ServerException(strings[52], e);
				log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), e1
						.getMessage()));
				throw e1;
			} catch (OMNotFoundException e) {
				ServerException e1 = new ServerException(
						strings[58] + setId + strings[51], e);
				log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), e1
						.getMessage()));
				throw e1;
			}
			// Each device gets an equal whole-number share; with 4 devices each gets 25 and device
			// index 2 starts at progressBase 50.
			devicePercent = (100 / devices.size());
			for (Enumeration e = devices.elements(); e.hasMoreElements();) {
				rDevice = ((RestoreDevices) e.nextElement());
				try {
					device = PeerClientFactory.getPeerClientFactory()
							.getPartitionPeerClient()
							.doGetByPK(rDevice.getFromDev(), host);
				} catch (OMException e1) {
					throw new ServerException(
							strings[44] + rDevice.getFromDev() + strings[4], e1);
				} catch (OMNotFoundException e1) {
					throw new ServerException(
							strings[45] + rDevice.getFromDev() + strings[51], e1);
				}
				try {
					incPoint = PeerClientFactory.getPeerClientFactory()
							.getIncrementalPeerClient()
							.doGetByPK(rDevice.getIncrementalID(), set, device);
				} catch (OMException e1) {
					throw new ServerException(
							strings[62]
									+ rDevice.getIncrementalID()
									+ strings[60] + rDevice.getFromDev()
									+ strings[4], e1);
				} catch (OMNotFoundException e1) {
					throw new ServerException(
							strings[59]
									+ rDevice.getIncrementalID()
									+ strings[60] + rDevice.getFromDev()
									+ strings[51], e1);
				}
				// Only finished incrementals that are not partially deleted can be restored;
				// either failing check aborts the whole run, including devices not yet processed.
				if (!incPoint.isIncrementalFinished()) {
					throw new ServerException(strings[59]
							+ incPoint.getIncrementalID()
							+ strings[50]
							+ setId
							+ strings[48]
							+ device.getDevicePath()
							+ strings[47]);
				}
				if (incPoint.isPartiallyDeleted()) {
					throw new ServerException(strings[59]
									+ incPoint.getIncrementalID()
									+ strings[50]
									+ setId
									+ strings[48]
									+ device.getDevicePath()
									+ strings[55]);
				}
				// Devices are restored one after another; an exception from restoreBlocks stops
				// the loop and skips the remaining devices.
				progressBase = (devicePercent * deviceIndex);
				restoreBlocks();
				deviceIndex++;
			}

		} catch (ServerException e2) {
			if (log.isDebugEnabled()) {
				log.debug(strings[46]);
			}
			throw e2;
		}
	}

	private void restoreBlocks() throws ServerException, InterruptedException {
		// A true system property enables test mode, in which no agent socket is opened and the
		// header and footer are not sent, but blocks are still read and passed to the consumer.
		boolean testMode = Boolean.getBoolean(strings[3]);
		if (testMode == true)
			log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[9]));
		long blocksTransferred = 0L;
		long uniqueBlocks = 0L;
		long totalWait = 0L;
		long totalGrab = 0L;
		long totalConsume = 0L;
		long bytesTransferred = 0L;
		long commBytesStart = 0L;
		long commBytesEnd = 0L;
		BlockData bdata = new BlockData();
		EntryVisitor visitor = new EntryVisitor();
		ChainNode headerNode = new ChainNode();
		corruptCount = 0;

		long processingStart = System.currentTimeMillis();
		PartitionFileLayer fileLayerInst = FileLayerFactory
				.getInstance().getFileLayer(this.host, this.set,
						this.device, true);
		ProducerConsumerQueue queue = null;
		GenericObjectPool blockPool = null;
		long communicationStart;
		long communicationEnd;
		try {
			this.fileLayer = new PartitionSession(fileLayerInst);
			this.writer = new JournalWriter(fileLayerInst);
			// The index file is opened on the incremental being restored; the finally block
			// releases it through the same handle.
			this.indexFile = fileLayerInst.getHandle().open(
					this.incPoint);
			blockSize = this.writer.getBlockSize();
			this.totalBlocks = this.indexFile.getEntryCount();
			if (!testMode) {
				try {
					this.agentSocket = new AgentSocket(this.taskRun.getTask(),
							this.targetHost, true, this.remoteHostCreated);
				} catch (CryptoException e) {
					throw new ServerException(e);
				}

				this.channel = new AgentMessage(this.agentSocket);
				sendRestoreHeader();

				if (log.isDebugEnabled()) {
					log.debug(strings[11]);
				}
				// The acknowledgement is awaited only when the socket reports support for that
				// protocol version.
				if (this.agentSocket.supportsVersion(65539L)) {
					this.agentSocket.expectCommand(3790071681L);
				}
			}
			// The queue holds 256 times a system-property factor, default 5, giving 1280 blocks.
			int queueLength = 256 * Integer.getInteger(strings[20], 5)
					.intValue();
			queue = new ProducerConsumerQueue(queueLength);
			log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(),
					strings[17] + queueLength + strings[22]).toString());
			// Blocks come from a pool sized to the queue plus two. In Commons Pool, when-exhausted
			// action 1 blocks the borrower for up to maxWait (500 ms) and then throws
			// NoSuchElementException, which the borrow loop below retries.
			blockPool = new GenericObjectPool(new ProducerConsumerBlockFactory(
					this.blockSize, this.set.getEncryptionType()));
			blockPool.setWhenExhaustedAction((byte) 1);
			blockPool.setMaxWait(500L);
			blockPool.setMinIdle(2);
			blockPool.setMaxIdle(queueLength);
			blockPool.setMaxActive(queueLength + 2);
			NetConsumer consumerThread = new NetConsumer(queue, blockPool,
					this.taskSignal, this.taskRun, this.agentSocket,
					this.channel, 256, 3, testMode);

			consumerThread.setName(strings[10] + fileLayerInst.getKey() + strings[15]
					+ this.incPoint.getIncrementalID());
			// Timing and byte counts start before the consumer thread starts, so the throughput
			// log covers the consumer's whole run.
			communicationStart = System.currentTimeMillis();
			if (!testMode) {
				commBytesStart = this.agentSocket.getBytesWritten();
			}

			consumerThread.start();

			Cursor cursor = this.indexFile.newCursor();
			// The block phase starts 10% into this device's slice; with a slice of 25 based at 25
			// it begins at 27.5 and reports 27.
			double tmpProgressBase = this.progressBase + this.devicePercent * 0.10000000000000001D;
			reportProgress((int) tmpProgressBase);
			blocksSinceUpdate = 0;
			long pageCount = this.indexFile.getPageCount();
			// The loop runs once per index page, not once per entry. Pages for which readNext
			// returns false send nothing, and a corrupt block is counted and skipped with
			// continue.
			for (int i = 0; i < pageCount; i++) {
				this.taskSignal.checkInterrupt();
				if (this.indexFile.readNext(cursor, visitor)) {
					try {
						this.fileLayer.readBlock(visitor, headerNode, bdata);
					} catch (CorruptBlockException e) {
						corruptCount += 1;
						// The warning is left out for one file system type code, but the block is
						// still counted as corrupt.
						if (device.getFSType() != 4) {
							log.warn(new TaskLog4JMsg(
									this.taskRun.getTaskRunID(),
									strings[1] + headerNode.getBlockId() + strings[4]));
						}
						continue;
					}

					Block block = null;
					// the pool blocks for a short while when exhausted, so keep retrying
					while (block == null) {
						try {
							block = (Block) blockPool.borrowObject();
						} catch (NoSuchElementException e) {
							block = null;
							taskSignal.checkInterrupt();
						} catch (Exception e1) {
							throw new ServerException(e1);
						}
					}

					// The pooled block is attached to the header node before writeEntry fills
					// block.getData(), and the block is then handed to the queue rather than
					// returned to the pool here.
					headerNode.setBlock(block);
					block.setState(0);
					if (block.getData() == null) {
						throw new NullPointerException(strings[8]);
					}
					this.writer.writeEntry(bdata, visitor, true,
							block.getData(), 0, headerNode.getData());

					if (log.isDebugEnabled()) {
						log.debug(strings[13] + block.toString());
					}
					boolean enqueued = false;
					// The 500 ms offer timeout lets interrupts be checked while the queue is full.
					// The loop also ends when the consumer flags mustStop, and then the page loop
					// breaks without counting the block.
					while ((!enqueued) && (!queue.mustStop())) {
						this.taskSignal.checkInterrupt();
						try {
							enqueued = queue.offer(block, 500L);
						} catch (InterruptedException e) {
						}
					}
					if (queue.mustStop())
						break;
					bytesTransferred += block.getLength();
					uniqueBlocks += 1L;
					blocksTransferred += 1L;
					this.blocksSinceUpdate += 1;

					// Progress is reported every 100 blocks. With devicePercent 25,
					// tmpProgressBase 27.5 and half the blocks sent, the range is 25 − 25 × 0.15 =
					// 21.25, so 27.5 + 10.625 reports 38.
					if (this.blocksSinceUpdate == 100) {
						double percentComplete = (double) blocksTransferred / this.totalBlocks;

						// share of this device's progress left between the start and finish steps
						double progressRange = this.devicePercent
								- this.devicePercent * (BLOCK_PROGRESS_FRACTION + FINISH_PROGRESS_FRACTION);

						reportProgress((int) (tmpProgressBase + progressRange
								* percentComplete));
						this.blocksSinceUpdate = 0;
					}
				}
			}
			// Production has ended at this point. The consumer is joined in 500 ms slices so task
			// interrupts are still checked, and any error it recorded is rethrown on this thread.
			queue.setMayStop(true);
			while (consumerThread.isAlive()) {
				this.taskSignal.checkInterrupt();
				try {
					consumerThread.join(500L);
				} catch (InterruptedException e) {
				}
			}
			consumerThread.throwExceptionIfError();

			communicationEnd = System.currentTimeMillis();
			if (!testMode) {
				commBytesEnd = this.agentSocket.getBytesWritten();
				// The footer is sent only after the consumer has finished, so the corrupt count it
				// carries is final for this device.
				sendRestoreFooter();
				if (this.agentSocket.supportsVersion(65539L)) {
					this.agentSocket.expectCommand(3790071695L);
				}
				this.agentSocket.disconnect();
			}
			// Clearing the socket after an orderly disconnect keeps the finally block from
			// disconnecting it a second time.
			this.agentSocket = null;
		} finally {
			// The finally block runs on success and on failure. It stops the queue and then closes
			// the socket, pool, session, writer, index file and file layer, logging rather than
			// rethrowing errors from the last three.
			if (queue != null)
				queue.setMustStop(true);

			if (this.agentSocket != null) {
				this.agentSocket.disconnect();
			}
			if (blockPool != null) {
				try {
					blockPool.close();
				} catch (Throwable e) {
					log.error(strings[18], e);
				}
			}
			if (this.fileLayer != null) {
				this.fileLayer.close();
			}
			if (this.writer != null) {
				this.writer.close();
			}
			if ((this.indexFile != null) && (fileLayerInst != null)) {
				try {
					fileLayerInst.getHandle().release(this.indexFile);
				} catch (Throwable e) {
					log.error(strings[14], e);
				}
			}
			if (fileLayerInst != null) {
				try {
					FileLayerFactory.getInstance().releaseFileLayer(
							fileLayerInst);
				} catch (Throwable e) {
					log.error(strings[2], e);
				}
			}
		}
		long processingTime = System.currentTimeMillis() - processingStart;
		// Both durations are held at 1 ms or more so the rate divisions below never divide by
		// zero.
		if (processingTime == 0L) {
			processingTime = 1L;
		}
		long procTime = communicationEnd - communicationStart;
		if (procTime == 0L) {
			procTime = 1L;
		}
		long explicitSize = blockSize * this.indexFile.getPageCount();

		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
				strings[16] + device.getDevicePath() + strings[4]));
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[7] + uniqueBlocks
				+ strings[4]));
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[0] + Quota
				.getFriendlyString(bytesTransferred)
				+ strings[12]));
		if (!testMode) {
			// The rate is bytes written on the socket over the block phase, turned into seconds;
			// 2,048,000 bytes over 4000 ms gives 512,000 bytes per second.
			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
					strings[21]
							+ Quota.getFriendlyBPSString((commBytesEnd - commBytesStart) / (procTime / 1000.0D))
							+ strings[4]));
		} else {
			// In test mode no socket bytes exist, so blocks per second and the pooled block
			// lengths over the same interval are logged instead.
			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
					strings[19]
							+ new DecimalFormat(strings[6]).format(blocksTransferred / (procTime / 1000.0D))
							+ strings[24] + strings[23]
							+ Quota.getFriendlyBPSString(bytesTransferred / (procTime / 1000.0D))
							+ strings[5]));
		}
	}

	/**
	 * Builds the restore header in a fixed field order that the agent's reader must match, sends
	 * it, and accepts exactly one 4-byte response code. Two known codes map to specific errors,
	 * and any other code except the accepted one fails with the code in the message.
	 */
	private void sendRestoreHeader() throws ServerException {
		log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(),
				strings[39] + this.set.getSetID() + strings[29]
						+ this.incPoint.getIncrementalID() + strings[31]
						+ this.incPoint.getTimeIncrementalCreated() + strings[4]));
		log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(),
				strings[40] + this.rDevice.getFromDev()
						+ strings[33]
						+ this.rDevice.getToDev() + strings[4]));
		log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(),
				strings[37] + this.indexFile.getPageCount()
						+ strings[28]));
		log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(),
				strings[32] + this.totalBlocks + strings[36]));
		log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[38]));
		if (this.writer.getFlags() != 0) {
			log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(),
					strings[43] + this.set.getEncryptionTypeString() + ""));
		}
		if (isCompressionFlag()) {
			log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[30]));
		}
		this.channel.reset();
		this.channel.writeInt(3790071678L);
		this.channel.writeInt(this.set.getSetID());
		this.channel.writeInt(this.incPoint.getIncrementalID());
		this.channel.writeInt(this.device.getFSType());
		// Each string is sent as its length() followed by getBytes() of the same string.
		this.channel.writeInt(this.rDevice.getToDev().length());
		this.channel.writeBytes(this.rDevice.getToDev().getBytes());
		this.channel.writeInt(this.rDevice.getFromDev().length());
		this.channel.writeBytes(this.rDevice.getFromDev().getBytes());
		this.channel.writeInt(this.incPoint.getTimeIncrementalCreated()
				.toString().length());
		this.channel.writeBytes(this.incPoint.getTimeIncrementalCreated()
				.toString().getBytes());
		this.channel.writeInt(this.blockSize);
		this.channel.writeLong(this.indexFile.getPageCount());
		this.channel.writeInt(this.totalBlocks);
		this.channel.writeInt(256L);
		this.channel.writeInt(this.writer.getFlags());
		this.channel.writeBoolean(isEncryptionFlag());
		this.channel.writeBoolean(isCompressionFlag());

		// Key material goes in only when the socket asks for key exchange and the set is
		// encrypted; a leading boolean tells the agent whether the key fields follow.
		if ((this.agentSocket.isKeyExchangeRequired())
				&& (this.set.isUsingEncryption())) {
			KeyBlock block;
			try {
				block = EncryptionKeyWriter
						.createKeyBlock(this.set, this.password.toCharArray());
			} catch (Exception e) {
				throw new ServerException(strings[42], e);
			}
			if (log.isDebugEnabled()) {
				log.debug(strings[35]);
			}
			this.channel.writeBoolean(true);
			this.channel.writeLong(block.getSalt());
			this.channel.writeLong(block.getIterationCount());
			this.channel.writeInt(block.getKeySize());
			this.channel.writeLong(block.getVerifier());
			this.channel.writeInt(block.getFormat());
		} else {
			this.channel.writeBoolean(false);
		}
		this.channel.flush();
		try {
			this.channel.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		// A reply whose size is not exactly one int is rejected before it is read.
		if (this.channel.available() != 4) {
			throw new ServerException(strings[27]);
		}
		long responseCode = this.channel.readInt();
		if (responseCode == 3790071286L) {
			throw new ServerException(strings[41]);
		}
		if (responseCode == 3790071280L) {
			throw new ServerException(strings[34]);
		}
		if (responseCode != 3790071281L) {
			throw new ServerException(strings[26]
					+ responseCode + strings[4]);
		}

		// On acceptance progress moves 5% into the device slice; a slice of 25 based at 25 reports
		// 26.
		double tmpProgressBase = this.progressBase + this.devicePercent * AUTH_PROGRESS_FRACTION;
		reportProgress((int) tmpProgressBase);
	}

	/**
	 * Sends the corrupt block count and requires the same single 4-byte reply as the header. One
	 * code has its own error, and any code other than the accepted one fails.
	 */
	private void sendRestoreFooter() throws ServerException {
		this.channel.reset();
		this.channel.writeInt(3790071679L);
		this.channel.writeInt(this.corruptCount);
		this.channel.flush();
		try {
			this.channel.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		if (this.channel.available() != 4) {
			throw new ServerException(strings[27]);
		}
		long responseCode = this.channel.readInt();
		if (responseCode == 3790071283L) {
			throw new ServerException(strings[25]);
		}
		if (responseCode != 3790071281L)
			throw new ServerException(strings[26]
					+ responseCode + strings[4]);
	}

	/**
	 * Sends a standalone message made of only the key block fields and checks the first int of the
	 * reply against the accepted code.
	 */
	private void sendEncryptionHeader() throws ServerException {
		this.channel.reset();
		this.channel.writeInt(3790071540L);
		KeyBlock block;
		try {
			block = EncryptionKeyWriter.createKeyBlock(
					this.set, this.password.toCharArray());
		} catch (Exception e) {
			throw new ServerException(strings[42], e);
		}
		if (log.isDebugEnabled()) {
			log.debug(strings[35]);
		}
		this.channel.writeLong(block.getSalt());
		this.channel.writeLong(block.getIterationCount());
		this.channel.writeInt(block.getKeySize());
		this.channel.writeLong(block.getVerifier());
		this.channel.writeInt(block.getFormat());

		this.channel.flush();
		try {
			this.channel.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		long responseCode = this.channel.readInt();
		if (responseCode != 3790071281L)
			throw new ServerException(strings[63]);
	}

	public UUID getHostUUID() {
		return this.hostUUID;
	}

	public void setHostUUID(UUID hostUUID) {
		this.hostUUID = hostUUID;
	}

	public String getHostName() {
		return this.hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public boolean isUseLocalHost() {
		return this.useLocalHost;
	}

	public void setUseLocalHost(boolean useLocalHost) {
		this.useLocalHost = useLocalHost;
	}

	/**
	 * Sets all three target fields together; doWork reads useLocalHost first, then the UUID, then
	 * the name.
	 */
	public void setTarget(boolean local, UUID uuid, String host) {
		setUseLocalHost(local);
		setHostUUID(uuid);
		setHostName(host);
	}

	public boolean isEncryptionFlag() {
		return this.encryptionFlag;
	}

	public void setEncryptionFlag(boolean encryptionFlag) {
		this.encryptionFlag = encryptionFlag;
	}

	public boolean isCompressionFlag() {
		return this.compressionFlag;
	}

	public void setCompressionFlag(boolean compressionFlag) {
		this.compressionFlag = compressionFlag;
	}

	// Message strings are kept XOR-encoded and decoded once when the class loads.
	static {
		// The array has 64 entries, one for each index from 0 to 63 used through strings[].
		String[] encoded = {
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				// The mask is picked by the character's position modulo 5, so it repeats every
				// five characters, and XOR with the same mask restores each character.
				switch (j % 5) {
				case 0:
					mask = 95;
					break;
				case 1:
					mask = 122;
					break;
				case 2:
					mask = 19;
					break;
				case 3:
					mask = 109;
					break;
				default:
					mask = 16;
					break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			// Each decoded message is interned, so equal messages share one String instance.
			decoded[i] = new String(chars).intern();
		}
		strings = decoded;
		// The logger is assigned in this static initializer after the strings, so it is set before
		// any instance method can run.
		log = Logger.getLogger(RestoreWorker.class.getName());
	}
}
