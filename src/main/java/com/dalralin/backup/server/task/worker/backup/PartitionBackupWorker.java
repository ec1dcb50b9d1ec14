/*
 * Runs a partition backup for one host: for each requested partition it creates an incremental
 * record, negotiates with the host's agent and stores the blocks the agent streams into a block
 * store. doWork loops over partitions and calls backupPartition for each. backupPartition opens
 * the agent connection and calls negotiateBackup, which may in turn call sendMysqlInstances,
 * receiveMysqlDumps and sendBlocks/sendBlockBatch. It then runs a NetProducer thread that fills a
 * ProducerConsumerQueue while the calling thread drains it into a BlockHandle. receiveVerifiedData
 * performs a checksum-confirmed transfer at two points of the exchange. Host, set, incremental,
 * socket, protocol, MySQL list and block geometry are held in fields, so these steps must run in
 * this order for every partition.
 */
package com.dalralin.backup.server.task.worker.backup;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.blockstore.BlockData;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreException;
import com.dalralin.backup.server.filelayer.blockstore.BlockHandle;
import com.dalralin.backup.server.filelayer.blockstore.BlockInfo;
import com.dalralin.backup.server.filelayer.blockstore.BlockKey;
import com.dalralin.backup.server.filelayer.blockstore.BlockStore2;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreManager;
import com.dalralin.backup.server.filelayer.blockstore.CompressionType;
import com.dalralin.backup.server.filelayer.blockstore.EncryptionType;
import com.dalralin.backup.server.filelayer.blockstore.SqliteJDBCBlockStore;
import com.dalralin.backup.server.filelayer.mysql.MysqlDumpBuffer;
import com.dalralin.backup.server.filelayer.mysql.MysqlDumpWriter;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.fs.BaseFileSystem;
import com.dalralin.backup.server.fs.BlockTreeWalker;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.net.AgentMessage;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.NetProducer;
import com.dalralin.backup.server.task.util.ProducerConsumerBlockFactory;
import com.dalralin.backup.server.task.util.ProducerConsumerQueue;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.backup.server.task.worker.prune.IncrementalCleaner;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.ChecksumDigest;
import com.dalralin.util.StopWatch;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.DigestException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * One instance serves a single task run and a fixed list of partition IDs; per-partition state
 * lives in fields that each loop iteration of doWork overwrites.
 */
public class PartitionBackupWorker extends TaskWorker {
	private static Logger log = Logger.getLogger(PartitionBackupWorker.class.getName());
	public static final int BLOCK_SIZE = 10240;
	public static final int RETRY_COUNT = 3;
	/**
	 * Fractions of a partition's progress slice: SMALL is reported once negotiation ends, MEDIUM
	 * when block reception starts.
	 */
	public static final double PROGRESS_SMALL_FRACTION = .05;
	public static final double PROGRESS_MEDIUM_FRACTION = .1;
	public static final double PROGRESS_TINY_FRACTION = .05;
	/**
	 * Same value as the literal 20 that the receive loop compares blocksSinceReport against.
	 */
	public static final int PROGRESS_REPORT_INTERVAL = 20;

	/**
	 * Raw Vector whose elements doWork casts to String partition IDs.
	 */
	protected Vector partitionIds;
	/**
	 * Created once per doWork call for the active set and released in its finally block; the dump
	 * writer and the MySQL cleaner charge against it.
	 */
	protected QuotaTracker quota;
	/**
	 * Opened per partition in backupPartition and set back to null after a clean disconnect; the
	 * handlers in doWork send a failure code only while it is still non-null.
	 */
	protected AgentSocket agentSocket;
	protected AgentMessage protocol;
	protected Host host;
	protected Set set;
	protected Incremental incremental;

	/**
	 * Previous incremental of the same partition and set, loaded only for non-seed backups;
	 * sendBlocks reads its block list.
	 */
	protected Incremental lastIncremental;
	/**
	 * Worker count, block size and block count arrive from the agent in negotiateBackup and later
	 * size the receive queue, the block pool and the block handle.
	 */
	protected int workerCount;
	protected int blockSize;
	protected long blockCount;
	/**
	 * Filled only when the agent supports version 65542, then stored on the partition.
	 */
	protected String deviceMountPoint = null;
	/**
	 * Wraps the digest array itself, so digest bytes written by sendBlockBatch are visible through
	 * this buffer without copying.
	 */
	protected ByteBuffer digestBuffer;
	protected byte[] digest;

	/**
	 * Percentage slice given to each partition and the slice start of the partition in progress;
	 * both feed every reportProgress call.
	 */
	protected int progressPerPartition;
	protected int progressBase;

	/**
	 * Highest block index included in a progress report; reports only move forward past it.
	 */
	protected long lastReportedBlock;
	protected int blocksSinceReport;

	protected IncrementalGroup incrementalGroup;

	/**
	 * Rebuilt by loadMysqlIncrementals for each partition; list positions are matched by index
	 * with the agent's dump and status replies.
	 */
	protected transient List mysqlIncrementals;

	/**
	 * Log and exception texts looked up by index throughout the class; filled once by the static
	 * initializer.
	 */
	private static final String[] messages;

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", ""
		};
		// Decodes every entry once at class load, so later lookups are plain array reads.
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			messages[i] = decode(encoded[i]);
		}
	}

	// Message texts are stored masked with a repeating five-value XOR pattern
	private static String decode(String encoded) {
		// Each character is XORed with the mask selected by its position modulo 5; for example
		// position 7 gives 7 % 5 = 2 and mask 29. Applying the same routine twice restores the
		// input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 78;
				break;
			case 1:
				mask = 103;
				break;
			case 2:
				mask = 29;
				break;
			case 3:
				mask = 92;
				break;
			default:
				mask = 10;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes equal texts share one String instance.
		return new String(chars).intern();
	}

	/**
	 * partitionIds must be non-empty, because doWork divides 100 by its size.
	 */
	public PartitionBackupWorker(TaskSignal taskSignal, TaskRun taskRun, Vector partitionIds,
			IncrementalGroup incrementalGroup) {
		super(taskSignal, taskRun);
		this.incrementalGroup = incrementalGroup;
		this.partitionIds = partitionIds;
		// Sixteen bytes, the length of the checksum that sendBlockBatch writes into it.
		digest = new byte[16];
		digestBuffer = ByteBuffer.wrap(digest);
	}

	@Override
	public void doWork() throws DirtyException, ServerException, InterruptedException {

		try {
			host = taskRun.getHost();
			taskSignal.checkInterrupt();
			try {
				// Loads the host's active set; both lookup failures are logged against the task
				// run and rethrown as ServerException, ending the task before any partition is
				// touched.
				this.set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(host.getActiveSetID(), host);
			} catch (OMException e) {
				ServerException ex = new ServerException(messages[10], e);
				log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), ex.getMessage()));
				throw ex;
			} catch (OMNotFoundException e) {
				ServerException ex = new ServerException(messages[14] + host.getActiveSetID() + messages[3], e);
				log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), ex.getMessage()));
				throw ex;
			}

			// The tracker is bound to this set for the whole task and released only in the finally
			// block below.
			this.quota = new QuotaTracker(taskSignal, set);

			taskSignal.checkInterrupt();

			// Integer division, so with 3 partitions each slice is 33 and the total stops short of
			// 100.
			progressPerPartition = 100 / this.partitionIds.size();
			int i = 0;
			for (Iterator iter = this.partitionIds.iterator(); iter.hasNext();) {
				taskSignal.checkInterrupt();
				String partitionId = (String) iter.next();
				Partition partition = null;
				try {
					partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionId, host);
				} catch (OMException e) {
					// A lookup error aborts the whole task, while a missing partition (next catch)
					// only logs a warning and skips it without advancing i.
					throw new ServerException(messages[5] + partitionId + messages[19], e);
				} catch (OMNotFoundException e) {
					log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), messages[11] + partitionId + messages[4]));
					continue;
				}
				// Unknown types are logged but still advance i, so later partitions keep their
				// slice positions.
				if (partition.isUnknownUnsupportedType()) {
					log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), messages[17] + partition.getDevicePath()
							+ messages[19]));
				} else if (partition.isEnabled() && partition.isBackupable()) {
					this.incremental = new Incremental(set, partition, incrementalGroup);
					this.incremental.setScheduledTask(this.taskRun.getScheduledTask());

					// A non-seed incremental builds on the previous one, so the last incremental
					// for this set must be finished or the task stops.
					if (!this.incremental.isSeed()) {
						this.lastIncremental = partition.getLastIncrementalForSet(set);
						if (!this.lastIncremental.isIncrementalFinished()) {
							throw new ServerException(messages[18] + partitionId + messages[7]);
						}
					}
					taskSignal.checkInterrupt();
					// Saved before the transfer starts, then marked finished and saved again once
					// backupPartition returns normally.
					this.incremental.save();
					// For example, with a slice of 25 and i = 2, this partition's progress starts
					// at 50.
					progressBase = progressPerPartition * i;

					log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), messages[2]
							+ partition.getDevicePath() + messages[9] + this.set.getSetID()
							+ messages[8] + this.incremental.getIncrementalID() + messages[19]));

					backupPartition(partition);

					log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), messages[13]
							+ partition.getDevicePath() + messages[9] + this.set.getSetID()
							+ messages[8] + this.incremental.getIncrementalID() + messages[19]));
					try {
						this.incremental.setIncrementalFinished(true);
						this.incremental.save();

						// Instances whose status is 0 get flag 1 and are saved; any other status
						// removes that MySQL incremental through IncrementalCleaner.
						for (int mysqlIdx = 0; mysqlIdx < mysqlIncrementals.size(); mysqlIdx++) {
							if (((MYSQLIncremental) mysqlIncrementals.get(mysqlIdx)).getStatus() == 0) {
								((MYSQLIncremental) mysqlIncrementals.get(mysqlIdx)).setFlags(1);
								((MYSQLIncremental) mysqlIncrementals.get(mysqlIdx)).save();
							} else {
								try {
									File setDir = PartitionFileLayer.getSetDirectory(host, set, set.getStorageDisk(), true);
									IncrementalCleaner.cleanMysqlIncremental(taskSignal, taskRun, set, setDir,
											(MYSQLIncremental) mysqlIncrementals.get(mysqlIdx), quota);
								} catch (Throwable e) {
									log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), messages[12]));
								}
							}
						}
					} catch (OMException e) {
						throw new ServerException(messages[16], e);
					}

				} else {
					if ((!partition.isBackupable()) && (partition.isEnabled())) {
						log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), messages[0] + partition.getDevicePath()
								+ messages[19]));
					} else if (!partition.isEnabled()) {
						log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), messages[15] + partition.getDevicePath()
								+ messages[19]));
					}
				}
				i++;
			}
		} catch (DirtyException e) {
			if (log.isDebugEnabled()) {
				log.debug(messages[20]);
			}
			throw e;
		} catch (BlockStoreException e) {
			if (log.isDebugEnabled()) {
				log.debug(messages[6]);
			}
			if (agentSocket != null) {
				try {
					// Sends the code that receiveVerifiedData and negotiateBackup treat as a
					// failure when the agent sends it; any write error is ignored so the original
					// exception still propagates.
					agentSocket.writeInt(3790071283L);
				} catch (ServerException e2) {
				}
			}
			throw new ServerException(messages[1], e);
		} catch (ServerException e) {
			if (log.isDebugEnabled()) {
				log.debug(messages[6]);
			}
			if (agentSocket != null) {
				try {
					agentSocket.writeInt(3790071283L);
				} catch (ServerException e2) {
				}
			}
			throw e;
		} finally {
			// Runs on success and failure alike: the quota is released and any socket still open
			// is closed.
			if (quota != null) {
				quota.release();
			}
			if (agentSocket != null) {
				agentSocket.disconnect();
			}
		}
	}

	/**
	 * Builds one MYSQLIncremental per MySQL instance on the partition, but only when the host has
	 * the MySQL module enabled and the key check reports the feature licensed.
	 */
	private void loadMysqlIncrementals(Partition partition) throws OMException, ServerException {
		Records mysqlInstances = null;
		// A fresh list each call, so a partition without instances leaves it empty rather than
		// keeping the previous partition's entries.
		mysqlIncrementals = new Vector();
		try {
			if ((host.isMySQLBackupModuleEnabled())
					&& (KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883050L))) {
				mysqlInstances = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient()
						.doGetAllHostPartitionPath(host, partition, 0, 2147483647);
			}

			if ((mysqlInstances != null) && (!mysqlInstances.isEmpty()) && (!host.isMySQLBackupModuleEnabled())) {
				log.warn(Feature.featureToString(3974883050L) + messages[69]);
				mysqlInstances = null;
			}
		} catch (KeyException e) {
			throw new ServerException(messages[70]);
		} catch (OMNotFoundException e) {
			// no MySQL instances on this partition
		} catch (OMException e) {
			// Other lookup errors are logged and the partition is backed up without MySQL dumps.
			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), messages[71]));
		}
		if (mysqlInstances != null) {
			for (Iterator iterator = mysqlInstances.iterator(); iterator.hasNext();) {
				MYSQLInstance mysqlInstance = (MYSQLInstance) iterator.next();
				MYSQLIncremental mysqlIncremental = new MYSQLIncremental(mysqlInstance, incremental);
				mysqlIncrementals.add(mysqlIncremental);
				// Each record is saved as soon as it is created; its list position defines the
				// index used by sendMysqlInstances, receiveMysqlDumps and the status loop in
				// backupPartition.
				mysqlIncremental.save();
			}
		}
	}

	/**
	 * Throws before the statistics at the end are reached if any step fails, so those log lines
	 * run only after a complete transfer.
	 */
	private void backupPartition(Partition partition) throws DirtyException, ServerException, InterruptedException,
			BlockStoreException {
		NetProducer netProducer = null;
		ProducerConsumerQueue q = null;
		GenericObjectPool blockPool = null;
		int blocksTransferred = 0;
		int blocksSkipped = 0;
		long startTime = System.currentTimeMillis();
		taskSignal.checkInterrupt();

		//Discover mysql instances
		loadMysqlIncrementals(partition);
		taskSignal.checkInterrupt();

		BlockStore2 blockStore = null;
		BlockKey blockStoreKey = new BlockKey(this.host, this.set, partition);
		long consumerQueueWaitTime = 0;

		long recvBytesStart = -1;
		long recvBytesEnd = -1;
		long recvTimeStart = -1;
		long recvTimeEnd = -1;
		try {
			// Non-seed backups open the existing store up front because sendBlocks may need the
			// previous block list during negotiation; seed stores are created only after
			// negotiation reports the block size.
			if (!this.incremental.isSeed()) {
				blockStore = BlockStoreManager.getInstance().getBlockStore(this.host, this.set, set.getStorageDisk(),
						blockStoreKey);
			}

			try {
				this.agentSocket = new AgentSocket(taskRun.getTask(), this.host);
			} catch (CryptoException e1) {
				throw new ServerException(e1);
			}
			this.protocol = new AgentMessage(this.agentSocket);

			taskSignal.checkInterrupt();

			// Negotiation fills workerCount, blockSize and blockCount, which every later step
			// depends on.
			negotiateBackup(partition, blockStore);
			if (log.isDebugEnabled()) {
				log.debug(messages[47]);
			}
			receiveVerifiedData();

			taskSignal.checkInterrupt();

			// Encryption type 1 selects Blowfish; any other value stores blocks unencrypted.
			if (this.incremental.isSeed()) {
				EncryptionType encryptionType = EncryptionType.NONE;
				if (this.set.getEncryptionType() == 1) {
					encryptionType = EncryptionType.BLOWFISH;
				}
				blockStore = BlockStoreManager.getInstance().createBlockStore(this.host, this.set, set.getStorageDisk(),
						blockStoreKey, 32768, SqliteJDBCBlockStore.VacuumMode.VACUUM_MODE_INCREMENTAL, encryptionType,
						blockSize);
			}

			// Checked only when assertions are enabled.
			assert blockStore != null : messages[44];

			taskSignal.checkInterrupt();

			CompressionType compressionType = CompressionType.NONE;
			// Compression type 1 selects ZLIB; any other value stores blocks uncompressed.
			if (this.set.getCompressionType() == 1) {
				compressionType = CompressionType.ZLIB;
			}

			boolean ok = false;

			// Handles are always closed in the finally block below, which passes ok so the handle
			// knows whether the full sequence completed.
			BlockHandle blockStoreHandle = blockStore.openHandle(this.blockCount, compressionType);
			try {
				// A system property named by a message entry scales the agent's worker count, with
				// 5 as the default; for example 4 workers give a queue of 20.
				int threadCount = this.workerCount
						* Integer.getInteger(messages[48], 5).intValue();

				int receiveQueueSize = threadCount;

				q = new ProducerConsumerQueue(receiveQueueSize);

				log
						.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), messages[52]
								+ receiveQueueSize + messages[43]).toString());

				ProducerConsumerBlockFactory pcbf = new ProducerConsumerBlockFactory(blockStore
						.getBlockSize(), this.set.getEncryptionType());

				blockPool = new GenericObjectPool(pcbf);
				// Value 1 is the pool's block action, so the producer waits for a returned block
				// instead of failing when all are in use.
				blockPool.setWhenExhaustedAction((byte) 1);

				blockPool.setMinIdle(2);
				blockPool.setMaxIdle(receiveQueueSize);
				// Two more active objects than the queue length, so the producer can hold blocks
				// while the queue is full.
				blockPool.setMaxActive(receiveQueueSize + 2);

				netProducer = new NetProducer(q, blockPool, this.taskSignal, this.taskRun, this.agentSocket,
						this.protocol, blockStore.getBlockSize(), this.workerCount, this.set.getEncryptionType());

				netProducer.setName(messages[34] + blockStoreKey + messages[45]
						+ this.incremental.getIncrementalID() + "");
				// Start time and byte counter are taken just before the producer starts; the
				// throughput log uses them.
				recvTimeStart = System.currentTimeMillis();
				recvBytesStart = this.agentSocket.getBytesRead();

				netProducer.start();

				// For example, with base 25 and slice 25 this reports 27 (from 27.5).
				double progress = progressBase + progressPerPartition * PROGRESS_MEDIUM_FRACTION;
				int iProgress = (int) progress;
				reportProgress(iProgress);
				blocksSinceReport = 0;
				lastReportedBlock = 0;

				while (!q.consumerShouldStop()) {
					Block block = null;

					long queueStartTime = System.currentTimeMillis();
					// Polls in 500 ms steps so that cancellation through taskSignal is noticed
					// even when no blocks arrive.
					while ((block == null) && (!q.consumerShouldStop())) {
						taskSignal.checkInterrupt();
						try {
							block = (Block) q.poll(500L);
						} catch (InterruptedException ex) {
							// keep polling; cancellation is checked through the task signal
						}
					}
					// Total time spent waiting on an empty queue, logged at the end.
					consumerQueueWaitTime += System.currentTimeMillis() - queueStartTime;
					if (block == null) {
						continue;
					}
					try {
						// Copies the valid bytes because the block is returned to the pool in the
						// finally below and its buffer may be reused by the producer.
						int realLength = block.length;
						byte[] outbuff = new byte[realLength];
						System.arraycopy(block.data, 0, outbuff, 0, realLength);
						BlockData blockData = new BlockData(block.index, block.checksum, false, outbuff,
								block.type);
						blockStoreHandle.writeBlock(blockData);
						blocksTransferred++;
						blocksSinceReport++;

						// Every 20 blocks, progress moves across 85 percent of the slice in
						// proportion to the block index; for example, slice 25 and block 5000 of
						// 10000 give 27.5 + 0.5 × 21.25 = 38.125, reported as 38.
						if ((blocksSinceReport == 20)
								&& (block.index > lastReportedBlock)) {
							lastReportedBlock = block.index;
							iProgress = (int) (progress
									+ (double) lastReportedBlock / blockCount
									* (progressPerPartition
											- progressPerPartition
													* 0.15000000000000002));
							reportProgress(iProgress);
							blocksSinceReport = 0;
						}
					} finally {
						try {
							// Returned even when writeBlock fails, so the pool's active count
							// stays within its maximum.
							blockPool.returnObject(block);
							block = null;
						} catch (Throwable e2) {
							log.error(messages[51], e2);
						}
					}
				}

				// Waits for the producer to exit, again in 500 ms steps with interrupt checks,
				// before any error from it is rethrown.
				while (netProducer.isAlive()) {
					taskSignal.checkInterrupt();
					try {
						netProducer.join(500L);
					} catch (InterruptedException ex) {
						// keep waiting; cancellation is checked through the task signal
					}
				}
				netProducer.throwExceptionIfError();

				recvBytesEnd = this.agentSocket.getBytesRead();
				recvTimeEnd = System.currentTimeMillis();

				taskSignal.checkInterrupt();
				if (log.isDebugEnabled()) {
					log.debug(messages[39]);
				}

				// 56-byte header signature that follows the block data; writeHeader stores it and
				// negotiateBackup of the next incremental sends it back.
				byte[] sig = new byte[56];

				this.protocol.readFully(sig);

				PartitionFileLayer.writeHeader(this.incremental, sig);
				// A second checksum-verified transfer, whose content is discarded here.
				receiveVerifiedData();

				this.agentSocket.writeInt(3790071281L);

				// Statuses are matched by position with the instances sent in sendMysqlInstances,
				// so the agent must reply in the same order.
				if ((this.agentSocket.supportsVersion(65546L))
						&& (this.agentSocket.getHost().isLinuxHost())) {
					try {
						this.protocol.receive();
					} catch (CryptoException e) {
						throw new ServerException(e);
					}

					long mysqlInstanceCount = this.protocol.readInt();
					for (int mysqlIdx = 0; mysqlIdx < mysqlInstanceCount; mysqlIdx++) {
						((MYSQLIncremental) this.mysqlIncrementals.get(mysqlIdx))
								.setStatus(this.protocol.readInt());
					}
				}

				if (this.agentSocket.supportsVersion(65539L)) {
					this.agentSocket.expectCommand(3790072053L);
				}

				this.agentSocket.disconnect();
				this.agentSocket = null;
				// Reached only when every step above succeeded.
				ok = true;
			} finally {
				blockStoreHandle.close(ok);
			}
		} finally {
			if (q != null) {
				// Tells the producer side to stop, so a failure in the consumer does not leave the
				// producer thread waiting on a full queue.
				q.setMustStop(true);
			}

			// Each cleanup step catches its own errors, so a failed disconnect still lets the pool
			// and the block store be released.
			if (this.agentSocket != null) {
				try {
					this.agentSocket.disconnect();
				} catch (Throwable e2) {
					log.error(messages[38], e2);
				}
				this.agentSocket = null;
			}

			if (blockPool != null) {
				try {
					blockPool.close();
				} catch (Throwable e2) {
					log.error(messages[41], e2);
				}
				blockPool = null;
			}
			if (blockStore != null) {
				try {
					BlockStoreManager.getInstance().releaseBlockStore(blockStoreKey, blockStore);
				} catch (Throwable e) {
					log.error(messages[49], e);
				}
				blockStore = null;
			}
		}

		// netProducer is non-null here because this line runs only if the try block completed.
		this.incremental.setDirtyBytes(netProducer.getTotalBytesOfBlockDataRead());
		this.incremental.setIncrementalFinished(true);
		long totalMillis = System.currentTimeMillis() - startTime;
		if (totalMillis == 0L) {
			totalMillis = 1L;
		}
		// Forces a nonzero duration; for example 5,000,000 bytes over 2000 ms log as 2,500,000
		// bytes per second.
		long dur = recvTimeEnd - recvTimeStart;
		if (dur == 0L) {
			dur = 1L;
		}
		long bytesSent = recvBytesEnd - recvBytesStart;
		double recvBytesPerSecond = bytesSent / (dur / 1000.0D);
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), messages[37] + blocksTransferred
				+ messages[35] + blocksSkipped + messages[19]));
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), messages[36] + Quota.getFriendlyString(netProducer
				.getTotalBytesOfBlockDataRead())
				+ messages[40]));

		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
				messages[42] + consumerQueueWaitTime + messages[53]));

		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
				messages[50] + netProducer.getQueueWaitTime() + messages[53]));

		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), messages[46]
				+ Quota.getFriendlyBPSString(recvBytesPerSecond) + messages[19]));
	}

	/**
	 * Sends one batch built by sendBlocks: a header and block count once, then up to three
	 * attempts of payload, command and 16-byte checksum.
	 */
	private void sendBlockBatch(ByteArrayOutputStream batchOutput, int batchBlockCount)
			throws ServerException, InterruptedException {
		taskSignal.checkInterrupt();
		ChecksumDigest batchMessageDigest = new ChecksumDigest();
		int sec = 0;
		// An empty batch sends nothing, which covers a final call when the last batch was already
		// flushed.
		if (batchBlockCount <= 0) {
			return;
		}
		byte[] rawBatch = batchOutput.toByteArray();
		batchMessageDigest.update(rawBatch);
		digestBuffer.clear();
		try {
			// Writes the checksum into digest, which digestBuffer also wraps.
			batchMessageDigest.digest(this.digest, 0, 16);
		} catch (DigestException e2) {
			throw new ServerException(e2);
		}
		this.agentSocket.writeInt(3790072128L);
		this.agentSocket.writeInt(batchBlockCount);
		for (int sendAttempt = 0; sendAttempt < 3; sendAttempt++) {
			sec++;
			this.agentSocket.writeBuffer(ByteBuffer.wrap(rawBatch));
			this.agentSocket.writeInt(3790072129L);
			// Rewinds because the previous writeBuffer consumed the buffer's position; without it
			// retries would send no checksum bytes.
			digestBuffer.rewind();
			this.agentSocket.writeBuffer(digestBuffer);

			long responseCommand = this.agentSocket.readCommand();
			// This reply ends the loop as a success.
			if (responseCommand == 3790072130L) {
				sec = -1;
				break;
			}
			// This reply logs a warning and resends the same payload and checksum.
			if (responseCommand == 3790072561L) {
				log.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), messages[74]));
			} else {
				throw new ServerException(messages[22] + responseCommand + messages[19]);
			}
		}

		// Reached after three attempts without the success reply.
		if (sec != -1) {
			throw new ServerException(messages[73] + sec + messages[72]);
		}
	}

	private void sendBlocks(BlockStore2 blockStore) throws ServerException, InterruptedException,
			BlockStoreException {
		try {
			// Streams the previous incremental's stored blocks to the agent in batches when
			// negotiation asks for them.
			this.agentSocket.writeInt(3790071281L);

			log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), messages[63]));

			this.protocol.reset();
			// Reads the stored data of lastIncremental; closed in the finally below whatever
			// happens.
			BlockInfo blockInfo = blockStore.getBlockInfo(this.lastIncremental.getIncrementalID());
			try {
				long blockCount = blockInfo.getBlockCount();
				this.protocol.writeInt(3790072132L);
				this.protocol.writeInt(blockCount);
				// Announced to the agent, but batches hold at most 10239 blocks because a flush
				// happens when blocksInBatch + 1 reaches this value.
				long blocksPerBatch = 10240L;
				this.protocol.writeInt(blocksPerBatch);
				this.protocol.flush();

				log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), messages[59]));

				BaseFileSystem btFs = (BaseFileSystem) BaseFileSystem.openFileSystem(blockInfo);
				BlockTreeWalker treeWalker = btFs.getTreeWalker();

				StopWatch methodTime = new StopWatch();
				StopWatch treeTraversalTime = new StopWatch();
				StopWatch blockAccessTime = new StopWatch();

				methodTime.start();

				int blocksInBatch = 0;
				long blockOffset = -1L;
				long blocksSent = 0L;
				ByteArrayOutputStream batchOutput = new ByteArrayOutputStream();
				treeTraversalTime.start();
				// The walker returns the next block offset after the one given, starting from -1,
				// and -1 when no blocks remain.
				while ((blockOffset = treeWalker.nextBlock(blockOffset)) != -1L) {
					treeTraversalTime.stop();
					taskSignal.checkInterrupt();
					if (blocksInBatch + 1 == blocksPerBatch) {
						sendBlockBatch(batchOutput, blocksInBatch);
						blocksInBatch = 0;
						batchOutput.reset();
					}
					blockAccessTime.start();
					// Blocks that read back as null are counted in blocksSent but not added to the
					// batch.
					byte[] blockBytes = blockInfo.readBlock(blockOffset);
					blockAccessTime.stop();
					blocksSent += 1L;
					if (blockBytes != null) {
						// Each batch entry is a 4-byte offset followed by the block bytes.
						byte[] blockOffsetBytes = new byte[4];
						try {
							ByteCodec.putInt(blockOffsetBytes, 0, blockOffset);
						} catch (UtilException e) {
						}
						batchOutput.write(blockOffsetBytes);
						batchOutput.write(blockBytes);
						blocksInBatch++;
					}
					treeTraversalTime.start();
				}

				treeTraversalTime.stop();

				// Flushes the remainder; sendBlockBatch returns at once if it is empty.
				sendBlockBatch(batchOutput, blocksInBatch);

				methodTime.stop();
				// Timings go to standard output, not to the task log.
				System.out.println(messages[58] + methodTime.getElapsed());
				System.out.println(messages[61] + treeTraversalTime.getElapsed());
				System.out.println(messages[64] + blockAccessTime.getElapsed());
				System.out.println(messages[60] + blocksSent * 1000.0 / methodTime.getElapsed());
			} finally {
				blockInfo.close();
				blockInfo = null;
			}

			this.agentSocket.writeInt(3790072127L);
			this.agentSocket.expectCommand(3790071281L);
			log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), messages[62]));
		} catch (IOException e) {
			// I/O errors while reading or walking the store are reported as a block store failure.
			throw new BlockStoreException(messages[65], e);
		}
	}

	/**
	 * Receives a size-prefixed payload, acknowledges it and compares its checksum with the one the
	 * agent sends; on mismatch the agent is asked to resend, and the loop continues until the sums
	 * agree or another command arrives.
	 */
	private byte[] receiveVerifiedData() throws ServerException {
		byte[] rawData = null;
		byte[] blockSum = null;
		ChecksumDigest checksumEngine = null;
		byte[] blockSumTarget = new byte[16];
		do {
			checksumEngine = new ChecksumDigest();
			this.agentSocket.expectCommand(3790072049L);
			long announcedTreeSize = this.agentSocket.readInt();
			// The size arrives as an unsigned 32-bit value; anything outside 0 to
			// Integer.MAX_VALUE is rejected before it is used as an array length.
			if (announcedTreeSize < 0L || announcedTreeSize > Integer.MAX_VALUE) {
				throw new ServerException("Invalid tree size received from agent: " + announcedTreeSize);
			}
			int treeSize = (int) announcedTreeSize;
			if (log.isDebugEnabled()) {
				log.debug(messages[56] + treeSize + messages[19]);
			}

			rawData = new byte[treeSize];
			ByteBuffer buffer = ByteBuffer.wrap(rawData);
			this.agentSocket.readBuffer(buffer);

			if (log.isDebugEnabled()) {
				log.debug(messages[55] + rawData[0]);
			}

			// Acknowledges receipt before the checksum exchange, the order the agent expects.
			this.agentSocket.writeInt(3790071281L);

			checksumEngine.update(rawData, 0, treeSize);
			blockSum = checksumEngine.digest();
			try {
				this.protocol.receive();
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
			long cmd = this.protocol.readInt();

			// The agent's failure code ends the backup.
			if (cmd == 3790071283L) {
				throw new ServerException(messages[57]);
			}
			if (cmd == 3790072050L) {
				this.protocol.readFully(blockSumTarget);
				// Only an exact match of all 16 bytes accepts the payload.
				if (!Arrays.equals(blockSumTarget, blockSum)) {
					log.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), messages[54]));
					this.agentSocket.writeInt(3790072052L);
				} else {
					this.agentSocket.writeInt(3790072051L);
					break;
				}
			} else {
				// Any other command is a protocol error.
				throw new ServerException(messages[22] + cmd + messages[19]);
			}
		} while (true);
		return rawData;
	}

	/**
	 * Receives one dump per entry in mysqlIncrementals, in list order, and writes each to its own
	 * file in the set directory.
	 */
	private void receiveMysqlDumps() throws ServerException {
		MysqlDumpWriter mysqlDumpWriter = null;
		BackingFile backingFile = null;
		try {
			this.protocol.receive();

			long mysqlDumpCount = this.protocol.readInt();
			for (int idx = 0; idx < mysqlDumpCount; idx++) {
				MYSQLIncremental mysqlIncremental = (MYSQLIncremental) this.mysqlIncrementals.get(idx);

				this.protocol.receive();
				long fileSize = this.protocol.readInt();
				// Validated the same way as the tree size, since it becomes a buffer length.
				if (fileSize < 0L || fileSize > Integer.MAX_VALUE) {
					throw new ServerException("Invalid dump size received from agent: " + fileSize);
				}

				MysqlDumpBuffer mysqlDumpBuffer = new MysqlDumpBuffer((int) fileSize);
				// The whole dump is read off the connection before any file work, so a file error
				// cannot leave unread bytes in the stream.
				this.protocol.readFully(mysqlDumpBuffer.getBuffer());
				try {
					File setDir = null;
					try {
						setDir = PartitionFileLayer.getSetDirectory(this.host, this.set,
								set.getStorageDisk(), true);
					} catch (FileLayerException e) {
						log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(),
								messages[79] + this.host.getActiveSetID() + messages[19]));
						log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), e.getMessage()));
						throw e;
					}

					File myqlDumpFile = null;
					try {
						myqlDumpFile = new File(setDir, mysqlIncremental.getFileName() + messages[78]);
					} catch (NullPointerException e) {
						throw new ServerException(messages[77], e);
					}

					try {
						backingFile = new BackingFile(myqlDumpFile, messages[83], false);

						mysqlDumpWriter = new MysqlDumpWriter(backingFile);
						mysqlDumpWriter.writeHeader(this.incremental.getSet().getSetID(),
								this.incremental.getIncrementalID(),
								this.incremental.getDevice().getDeviceType(), this.quota);

						if (log.isDebugEnabled()) {
							log.debug(messages[76] + mysqlDumpWriter.getDescription()
									+ messages[80] + mysqlDumpWriter.getLength() + "");
						}

						mysqlDumpWriter.writeDump(mysqlDumpBuffer, this.quota);
					} catch (FileLayerException e) {
						String errMsg = "";
						if (e.getMessage() != null) {
							errMsg = e.getMessage();
						}
						throw new ServerException(messages[81] + errMsg, e);
					} finally {
						if (mysqlDumpWriter != null) {
							mysqlDumpWriter.close();
						}
						if (backingFile != null) {
							backingFile.close();
						}
					}
				} catch (Throwable e1) {
					mysqlIncremental.setFlags(1);
					log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(),
							messages[82] + mysqlIncremental.getMysqlInstance().getDescription() + messages[75]
									+ e1.getMessage()), e1);
				}
			}
		} catch (CryptoException e2) {
			throw new ServerException(e2);
		}
	}

	/**
	 * Sends the instance count, then for each instance a length-prefixed user, password, socket
	 * type, port and socket path.
	 */
	private void sendMysqlInstances() throws ServerException {
		if (mysqlIncrementals.size() > 0) {
			log.info(messages[66] + mysqlIncrementals.size() + messages[68]);
		}
		this.protocol.writeInt(mysqlIncrementals.size());
		for (int x = 0; x < mysqlIncrementals.size(); x++) {
			log.info(messages[67]);
			MYSQLInstance mysqlInstance = ((MYSQLIncremental) mysqlIncrementals.get(x)).getMysqlInstance();

			// Length and bytes come from the same getBytes call pattern, so the prefix matches the
			// bytes sent.
			this.protocol.writeInt(mysqlInstance.getMysqlUser().getBytes().length);
			this.protocol.writeBytes(mysqlInstance.getMysqlUser().getBytes());

			this.protocol.writeInt(mysqlInstance.getMysqlPass().getBytes().length);
			this.protocol.writeBytes(mysqlInstance.getMysqlPass().getBytes());

			this.protocol.writeInt(mysqlInstance.getSocketType());

			// The port is sent as decimal text; for example 3306 is sent as length 4 followed by
			// those four characters.
			this.protocol.writeInt(Integer.toString(mysqlInstance.getMysqlPort()).length());

			this.protocol.writeBytes(Integer.toString(mysqlInstance.getMysqlPort()).getBytes());

			this.protocol.writeInt(mysqlInstance.getMysqlSocket().length());
			this.protocol.writeBytes(mysqlInstance.getMysqlSocket().getBytes());
		}
	}

	/**
	 * Sends the backup request, handles the agent's reply and any requests it makes, and ends once
	 * the agent reports worker count, block size and block count.
	 */
	private void negotiateBackup(Partition partition, BlockStore2 blockStore) throws ServerException,
			InterruptedException, BlockStoreException {
		boolean haveSignature = true;
		byte[] signature = null;

		taskSignal.checkInterrupt();
		this.protocol.reset();
		this.protocol.writeInt(3790072046L);
		this.protocol.writeInt(this.incremental.getIncrementalCount());
		this.protocol.writeInt(this.incremental.getDevice().getDevicePath().length());
		this.protocol.writeBytes(this.incremental.getDevice().getDevicePath().getBytes());
		this.protocol.writeInt(this.incremental.getSet().getCompressionType());
		this.protocol.writeInt(this.incremental.getSet().getCompressionLevel());
		this.protocol.writeInt(this.incremental.getSet().getEncryptionType());
		// Two zero values fill fixed positions of the request.
		this.protocol.writeInt(0L);
		this.protocol.writeInt(0L);
		// Non-seed backups send the header signature of the previous incremental; if it cannot be
		// read, or for a seed, zeros are sent.
		if (!this.incremental.isSeed()) {
			try {
				signature = PartitionFileLayer.readHeader(this.incremental);
			} catch (FileLayerException e) {
				haveSignature = false;
				log.info(messages[24] + e.getMessage());
			}
		} else {
			haveSignature = false;
		}
		if (haveSignature) {
			this.protocol.writeBytes(signature);
		} else {
			// The char '8' widens to 56, the same length as the signature read in backupPartition.
			this.protocol.writeBytes(new byte['8']);
		}
		// Filesystem type and MySQL instances are sent only to Linux agents that support the
		// listed versions.
		if ((this.agentSocket.supportsVersion(65548L))
				&& (this.agentSocket.getHost().isLinuxHost())) {
			this.protocol.writeInt(partition.getFSType());
		}
		if ((this.agentSocket.supportsVersion(65546L))
				&& (this.agentSocket.getHost().isLinuxHost())) {
			sendMysqlInstances();
		}

		this.protocol.flush();
		taskSignal.checkInterrupt();
		try {
			this.protocol.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		taskSignal.checkInterrupt();
		// The first reply must be exactly one 4-byte command.
		if (this.protocol.available() != 4) {
			throw new ServerException(messages[27]);
		}
		long command = this.protocol.readInt();
		// Two known refusal codes each raise their own error; anything but the code checked next
		// is a protocol error.
		if (command == 3790071286L) {
			throw new ServerException(messages[25]);
		}
		if (command == 3790071280L) {
			throw new ServerException(messages[21]);
		}
		if (command != 3790071281L) {
			throw new ServerException(messages[22] + command + messages[19]);
		}
		// Dumps follow directly after the accepted reply when the agent supports version 65547.
		if ((this.agentSocket.supportsVersion(65547L))
				&& (this.agentSocket.getHost().isLinuxHost())) {
			receiveMysqlDumps();
		}
		boolean alreadyReceivedIncremental = false;
		// The agent may request the previous block list once before sending the geometry; a seed
		// has no previous incremental, and a second request is refused.
		do {
			try {
				this.protocol.receive();
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
			command = this.protocol.readInt();

			if (command == 3790071283L) {
				throw new ServerException(messages[31]);
			}
			if (command != 3790072126L) {
				break;
			}
			if (this.incremental.isSeed()) {
				throw new ServerException(messages[32]);
			}
			if (alreadyReceivedIncremental) {
				throw new ServerException(messages[28]);
			}
			sendBlocks(blockStore);
			alreadyReceivedIncremental = true;
		} while (true);
		if (command == 3790072047L) {
			taskSignal.checkInterrupt();
			this.workerCount = (int) this.protocol.readInt();
			log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(),
					messages[29] + this.workerCount + messages[30]));
			this.blockSize = (int) this.protocol.readInt();
			log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), messages[26]
					+ this.blockSize + messages[19]));
			this.blockCount = this.protocol.readInt();
			log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), messages[23] + this.blockCount
					+ messages[30]));

			// blockCount is a long, so the product is computed in long arithmetic; for example
			// 1,000,000 blocks of 10240 bytes give 10,240,000,000.
			partition.setSize(this.blockCount * this.blockSize);
			if (this.agentSocket.supportsVersion(65542L)) {
				this.deviceMountPoint = this.protocol.readString();
				log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), messages[33]
						+ this.deviceMountPoint + messages[19]));
				partition.setDeviceMountPoint(this.deviceMountPoint);
			}
			// Size and mount point are persisted on the partition before the transfer begins.
			partition.save();

			this.agentSocket.writeInt(3790071281L);
			taskSignal.checkInterrupt();

			// With base 25 and slice 25 this reports 26 (from 26.25).
			reportProgress((int) (progressBase + progressPerPartition * PROGRESS_SMALL_FRACTION));
			return;
		}

		// Any other final command is a protocol error.
		throw new ServerException(messages[22] + command + messages[19]);
	}
}
