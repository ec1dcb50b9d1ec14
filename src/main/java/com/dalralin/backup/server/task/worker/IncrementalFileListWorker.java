/*
 * Rebuilds the file list for one finished incremental backup by walking its stored filesystem
 * image and writing one record per entry into a list file in the set's directory. doWork loads the
 * set, partition and incremental through the peer clients and checks that the incremental may be
 * listed. It then calls buildFileList, which opens the partition's file layer, wraps it in a block
 * store (encrypted when the set uses encryption) and recurses from the root directory. The
 * recursion runs writeDirectoryEntries to writeInode, then writeDirectory and back to
 * writeDirectoryEntries. The incremental's file-list-created flag is cleared before the build and
 * set again only after it succeeds.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerDebug;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.encryption.EncryptionKeyWriter;
import com.dalralin.backup.server.filelayer.bitvector.BlockIndexFile;
import com.dalralin.backup.server.filelayer.block.InodeWriter;
import com.dalralin.backup.server.filelayer.journal.BlockWriter;
import com.dalralin.backup.server.filelayer.list.FileList;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.filelayer.list.ListSymLink;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.fs.DirectoryListing;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsEntryType;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsInode;
import com.dalralin.backup.server.fs.FsNamedRecord;
import com.dalralin.backup.server.fs.blocks.LayeredBlockStore;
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
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class IncrementalFileListWorker extends TaskWorker {
	private static Logger log = Logger.getLogger(IncrementalFileListWorker.class.getName());
	
	/**
	 * The incremental, set and partition keys from the constructor; doWork resolves each one into
	 * the matching object field below.
	 */
	protected long incrementalId;
	protected long setId;
	protected String partitionId;
	
	/**
	 * Read only when the set uses encryption, where it is turned into the key for the block store.
	 */
	protected String password;
	
	/**
	 * The set's directory on its storage disk, resolved in doWork; buildFileList creates the list
	 * file inside it.
	 */
	protected File fileListDir;	
	
	protected Host host;
	protected Set set;
	protected Partition partition;
	protected Incremental incremental;
	
	/**
	 * The writers, file layer handle and list below are opened per build in buildFileList and
	 * closed in its finally block.
	 */
	protected InodeWriter inodeWriter;
	protected BlockWriter blockWriter;
	protected BlockIndexFile fileLayer;
	protected FileList fileList;
	protected FileSystem fileSystem;
	/**
	 * One reusable record for regular entries: writeInode overwrites it with copyFromInode for
	 * each entry instead of allocating a new one.
	 */
	protected ListFile listFile;
	/**
	 * Reset to 0 before the walk and raised once per writeInode call, so the root directory record
	 * itself is not counted; doWork logs the total.
	 */
	protected long inodeCount;
	
	/**
	 * Opened in doWork once the set is known and released in doWork's finally block, whether the
	 * build succeeds or throws.
	 */
	protected QuotaTracker quota;
	
	/**
	 * Message fragments that the log and exception texts pick out by index, decoded once when the
	 * class is loaded.
	 */
	private static final String[] STRINGS;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "" };
		// The decoded table has one slot per encoded entry, so an index stays valid as long as it
		// is below encoded.length.
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/*
	 * Strings are stored XOR-ed with a rotating five-value key.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		// Each character is XOR-ed with the key at position i % 5, so the key repeats every five
		// characters, for example at indexes 0, 5 and 10.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 42;
				break;
			case 1:
				key = 94;
				break;
			case 2:
				key = 71;
				break;
			case 3:
				key = 106;
				break;
			default:
				key = 84;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded texts share a single String instance.
		return new String(chars).intern();
	}
	
	/**
	 * Only stores the ids and the password; nothing is looked up until doWork runs.
	 */
	public IncrementalFileListWorker(TaskSignal taskSignal, TaskRun taskRun,long incrementalId,  long setId, String partitionId, String password) {
		super(taskSignal, taskRun);
		this.incrementalId = incrementalId;
		this.setId = setId;
		this.partitionId = partitionId;
		this.password = password;
	}


	@Override
	public void doWork() throws ServerException, InterruptedException {
		// The steps must run in this order: the set is needed for the quota tracker and the set
		// directory, and both the set and the partition are needed to load the incremental.
		try {
			host = taskRun.getHost();		
			try {
				// Lookup errors and not-found cases become ServerExceptions; only this set lookup
				// also logs the message under the task run id before rethrowing.
				set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setId, host);
			} catch (OMException e) {
				ServerException e1 = new ServerException(
						STRINGS[38],
						e);

				log.error(new TaskLog4JMsg(
						taskRun.getTaskRunID(),
						e1.getMessage()));
				throw e1;
			} catch (OMNotFoundException e) {
				ServerException e1 = new ServerException(
						STRINGS[26] + setId
								+ STRINGS[24], e);

				log.error(new TaskLog4JMsg(
						taskRun.getTaskRunID(),
						e1.getMessage()));
				throw e1;
			}
			
			quota = new QuotaTracker(taskSignal, set);
			taskSignal.checkInterrupt();
			
			try {
				fileListDir = PartitionFileLayer.getSetDirectory(host, set,
						set.getStorageDisk(), true);
			} catch (FileLayerException e) {

				log.error(new TaskLog4JMsg(
						taskRun.getTaskRunID(),
						STRINGS[27]
								+ setId + STRINGS[7]));
				log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), e.getMessage()));
				throw e;
			}

			try {
				partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionId, host);
			} catch (OMException e) {
				throw new ServerException(
						STRINGS[36] + partitionId + STRINGS[7], e);
			} catch (OMNotFoundException e) {
				throw new ServerException(
						STRINGS[32] + partitionId
								+ STRINGS[24], e);
			}

			try {
				incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(incrementalId, set, partition);
			} catch (OMException e) {

				throw new ServerException(
						STRINGS[29]
								+ incrementalId + STRINGS[23]
								+ setId + STRINGS[7], e);

			} catch (OMNotFoundException e) {
				throw new ServerException(
						STRINGS[33]
								+ incrementalId + STRINGS[23]
								+ setId
								+ STRINGS[24], e);

			}
			
			// An incremental that is not yet finished, or that is partly deleted, is refused
			// before any file is touched.
			if (incremental.isIncrementalFinished() == false) {
				throw new ServerException(STRINGS[33]
						+ incrementalId + STRINGS[5] + setId
						+ STRINGS[37]
						+ partitionId + STRINGS[25]);
			}
			
			if (incremental.isPartiallyDeleted()) {
				throw new ServerException(
						STRINGS[33]
								+ incrementalId + STRINGS[5]
								+ setId
								+ STRINGS[37]
								+ partitionId + STRINGS[28]);
			}
			
			log.info(new TaskLog4JMsg(
					taskRun.getTaskRunID(),
					STRINGS[39] + setId
							+ STRINGS[2] + partition.getDevicePath()
							+ STRINGS[30] + incrementalId + STRINGS[7]));
			
			
			// The flag is saved as false before rebuilding, so if the build fails the incremental
			// does not claim a list that was only half written.
			if (incremental.isFileListCreated()) {
				// Mark the old file list as not created
				try {
					incremental.setFileListCreated(false);
					incremental.save();
				} catch (OMException e) {
					throw new ServerException(
							STRINGS[35]
									+ incrementalId + STRINGS[23]
									+ setId + STRINGS[7], e);
				}
			}
			
			taskSignal.checkInterrupt();
			
			// checkInterrupt before and after the build lets a cancelled task stop before the flag
			// is changed.
			buildFileList();
			
			taskSignal.checkInterrupt();
			
			try {
				incremental.setFileListCreated(true);
				incremental.save();
			} catch (OMException e) {
				throw new ServerException(
						STRINGS[35]
								+ incrementalId + STRINGS[23]
								+ setId + STRINGS[7], e);
			}
			
			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
					STRINGS[22] + inodeCount
							+ STRINGS[31]
							+ setId + STRINGS[2]
							+ partition.getDevicePath()
							+ STRINGS[30] + incrementalId + STRINGS[7]));
			log.info(new TaskLog4JMsg(
					taskRun.getTaskRunID(),
					STRINGS[34] + setId
							+ STRINGS[2] + partition.getDevicePath()
							+ STRINGS[30] + incrementalId + STRINGS[7]));
			
		} catch (ServerException e) {
			// ServerExceptions are only noted at debug level and rethrown unchanged; the finally
			// block still releases the quota.
			if (log.isDebugEnabled()) {
				log.debug(STRINGS[21]);
			}			
			throw e;
		} finally {			
			if (quota != null) {
				quota.release();
			}
		}
	}
	
	
	/**
	 * Opens the partition layer, writers and list file, links them through a block store to the
	 * partition's filesystem, then writes the tree starting from the root.
	 */
	private void buildFileList() throws ServerException, InterruptedException {
		BackingFile backingFile = null;

		PartitionFileLayer partitionLayer = null;
		LayeredBlockStore blockStore = null;

		// Taken before the try block, so the finally block always hands it back to the factory,
		// even when a later step fails.
		partitionLayer = FileLayerFactory.getInstance().getFileLayer(host, set,
				partition, true);
		try {
			File file;
			try {
				// A null file name from the incremental surfaces here as a NullPointerException
				// and is rewrapped as a ServerException.
				file = new File(fileListDir, incremental.getFileName() + STRINGS[10]);
			} catch (NullPointerException e) {
				throw new ServerException(STRINGS[19], e);
			}
			// Any earlier list with the same name is deleted first, and its size is credited back
			// to the set's quota.
			removeExistingFile(file);
			backingFile = new BackingFile(file, STRINGS[15], false);

			inodeWriter = new InodeWriter(partitionLayer);
			blockWriter = new BlockWriter(partitionLayer);
			fileLayer = partitionLayer.getHandle().open(incremental);

			fileList = new FileList(backingFile);

			if (log.isDebugEnabled()) {
				blockWriter.dumpState();
				inodeWriter.dumpState();
			}

			try {
				// The list is positioned at offset 0 before create writes its header.
				backingFile.seek(0L);
			} catch (IOException e) {
				throw new FileLayerException(STRINGS[9]);
			}

			taskSignal.checkInterrupt();

			try {
				fileList.create(set.getSetID(), incremental.getIncrementalID(),
						quota);
			} catch (UtilException e) {
				throw new ServerException(e);
			}

			taskSignal.checkInterrupt();

			// With encryption the key is derived from the set and the stored password; any failure
			// here, a null password included, is wrapped in a ServerException.
			if (set.isUsingEncryption()) {
				try {

					CryptoKey key = EncryptionKeyWriter.deriveKey(set,
							password.toCharArray());
					blockStore = new LayeredBlockStore(fileLayer, inodeWriter,
							blockWriter, key);

				} catch (Exception e) {
					throw new ServerException(
							STRINGS[4], e);
				}
			} else {
				// no encryption
				try {
					blockStore = new LayeredBlockStore(fileLayer, inodeWriter,
							blockWriter);
				} catch (InvalidArgumentException e) {
					throw new ServerException(e);
				}
			}

			try {

				fileSystem = partition.getFileSystem();

				// From here on the partition's filesystem reads its content through the block
				// store, so every stat and readEntry below reads the incremental's stored blocks.
				fileSystem.setContent(blockStore);

			} catch (Exception e) {
				throw new ServerException(
						STRINGS[17]
								+ incrementalId + STRINGS[18]
								+ setId + STRINGS[2]
								+ partitionId + STRINGS[7], e);
			}

			FsInode root = null;
			FileStat rootStat = null;
			DirectoryListing rootDir = null;
			try {
				/*
				 * Read the root directory.
				 */
				root = fileSystem.getRootInode();

				rootStat = fileSystem.stat(root);

				// The root inode is read as a directory listing; an IOException is logged and then
				// rethrown as a ServerException.
				rootDir = (DirectoryListing) fileSystem.readEntry(rootStat);

			} catch (IOException e) {
				log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), e.getMessage()));
				throw new ServerException(
						STRINGS[20]
								+ incrementalId + STRINGS[5]
								+ setId + STRINGS[2]
								+ partitionId + STRINGS[7], e);
			}

			listFile = new ListFile();

			taskSignal.checkInterrupt();

			// The root directory is passed the partition id as its path and is the only call that
			// caches its entries in the filesystem.
			inodeCount = 0;

			writeDirectoryEntries(partitionId, rootDir, rootStat, root, true);

			if (log.isDebugEnabled()) {
				log.debug(new TaskLog4JMsg(taskRun.getTaskRunID(),
						STRINGS[3]
								+ blockWriter.getBlockCount() + STRINGS[7]));
				FileLayerDebug.dump(blockWriter.getBuffer(), log, 25);
				log.debug(new TaskLog4JMsg(taskRun.getTaskRunID(),
						STRINGS[13]
								+ inodeWriter.getInodeCount() + STRINGS[7]));
				FileLayerDebug.dump(inodeWriter.getTable(), log, 25);
				log.debug(STRINGS[12]
						+ fileLayer.getBytesRead() + STRINGS[7]);
			}
		} finally {
			// Resources are closed in roughly the reverse order they were opened, each in its own
			// try so one failure is logged without skipping the rest.
			if (blockStore != null) {
				try {
					blockStore.close();
				} catch (IOException e) {
					log.error(STRINGS[8], e);
				}
				blockStore = null;
			}
			if (inodeWriter != null) {
				try {
					inodeWriter.closeQuietly();
				} catch (Throwable e) {
					log.error(STRINGS[0], e);
				}
			}

			if (blockWriter != null) {
				try {
					blockWriter.closeQuietly();
				} catch (Throwable e) {
					log.error(STRINGS[1], e);
				}
			}

			// The file layer handle goes back to the partition layer that opened it, so both must
			// exist.
			if (fileLayer != null && partitionLayer != null) {
				try {
					partitionLayer.getHandle().release(
							fileLayer);
				} catch (Throwable e) {
					log.error(STRINGS[16], e);
				}
			}

			if (fileList != null) {
				try {
					fileList.close();
				} catch (Throwable e) {
					log.error(STRINGS[6], e);
				}
			}
			
			try {
				if (backingFile != null) {
					backingFile.close();
				}
			} catch (Throwable e) {
				log.error(STRINGS[14], e);
			}

			if (partitionLayer != null) {
				try {
					FileLayerFactory.getInstance().releaseFileLayer(partitionLayer);
				} catch (Throwable e) {
					log.error(STRINGS[11], e);
				}
			}
		}
	}
	
	/**
	 * Writes one entry and returns the value from fileList.writeFile for its record: directories
	 * recurse through writeDirectory, symbolic links get a new ListSymLink, and any other entry
	 * type reuses the shared listFile field.
	 */
	private long writeInode(String filePath, FileStat stat, FsInode fsInode)
	throws ServerException, InterruptedException {
		long rp = -1;
		
		taskSignal.checkInterrupt();			

		int entryType = FsEntryType.getEntryType(stat);
		// 16384: directory
		if (entryType == 16384) {
			try {
				if (log.isTraceEnabled()) {
					log.trace(STRINGS[50]
							+ filePath + STRINGS[7]);
				}
				DirectoryListing dir = null;
				dir = (DirectoryListing) fileSystem.readEntry(stat);
				rp = writeDirectory(filePath, dir, stat, fsInode);
			} catch (FsException e) {
				// An FsException on a directory only logs a warning, leaving rp at -1 for the
				// caller; an IOException aborts the whole build.
				log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(),
						STRINGS[49] + filePath
								+ STRINGS[40] + fsInode.getInodeNumber()
								+ STRINGS[45] + e.getMessage()));
			} catch (IOException e) {
				throw new ServerException(
						STRINGS[49] + filePath
								+ STRINGS[40] + fsInode.getInodeNumber()
								+ STRINGS[45] + e.getMessage(), e);
			}
		} else {
			ListFile listFile;

			// 40960: symbolic link
			if (entryType == 40960) {
				FsNamedRecord snr = null;
				listFile = new ListSymLink();
				try {
					// A failed read and a null record both end in a ServerException, so the link
					// is never written without its record name.
					snr = (FsNamedRecord) fileSystem.readEntry(stat);
				} catch (Exception e) {
					throw new ServerException(STRINGS[48] + filePath + STRINGS[7], e);
				}
				if (snr == null) {
					throw new ServerException(STRINGS[48] + filePath + STRINGS[7], new NullPointerException());
				}

				((ListSymLink) listFile).copyFromInode(filePath, stat,
						fsInode, snr.getName());
			} else {
				// The local listFile shadows the field; regular entries refill the shared field
				// record instead of allocating a new one.
				this.listFile.copyFromInode(
						FsEntryType.getEntryType(stat), filePath, stat, fsInode);
				listFile = this.listFile;
			}
			
			rp = fileList.writeFile(listFile);
		}

		// The count is raised even when a directory could not be read and rp is still -1.
		inodeCount++;

		return rp;
	}

	/**
	 * Used for every directory below the root, so entry caching stays off for them.
	 */
	private long writeDirectory(String filePath, DirectoryListing directory,
			FileStat stat, FsInode fsInode) throws ServerException,
			InterruptedException {

		return writeDirectoryEntries(filePath, directory, stat, fsInode, false);
	}

	/**
	 * Writes the directory's own record first, holding its entry count, then writes one next-inode
	 * offset per entry, so the count and the number of offsets always match.
	 */
	private long writeDirectoryEntries(String filePath,
			DirectoryListing directory, FileStat stat, FsInode fsInode,
			boolean cacheFileEntries) throws ServerException,
			InterruptedException {
		long rp = -1;
		FsInode childFsInode = null;
		FileStat fsInodeStat = null;

		long nextInodeOffset = -1;

		taskSignal.checkInterrupt();

		Map<String, FsInode> table = directory.getEntries();

		// Only the root call passes true, so only the root table is cached.
		if (cacheFileEntries) {
			fileSystem.cacheEntries(table);
		}

		// The names are copied from the key set once, so the count recorded in the header and the
		// loop below use the same list.
		List<String> fileNames = new Vector<String>();
		fileNames.addAll(table.keySet());

		ListDirectory listDirectory = new ListDirectory();

		listDirectory.copyFromInode(filePath, stat, fsInode, fileNames.size());

		rp = fileList.writeFile(listDirectory);

		// For an empty path, or one equal to the table entry at index 46, only the directory
		// record is written and its children are not walked.
		if (filePath.equals("") || filePath.equals(STRINGS[46])) {
			return rp;
		}

		// Each child is stat-ed and then written depth-first, so a subtree's records come before
		// the offset for the next sibling.
		for (String fileName : fileNames) {

			boolean skip = false;

			String childPath;
			childPath = fileName;

			try {
				childFsInode = table.get(fileName);
				if (log.isTraceEnabled()) {
					log.trace(STRINGS[44] + fileName + STRINGS[42]
							+ childFsInode.getInodeNumber() + STRINGS[7]);
				}

				if (childFsInode == null) {
					throw new ServerException(STRINGS[41]
							+ fileName + STRINGS[7]);
				}

				fsInodeStat = fileSystem.stat(childFsInode);
				if (fsInodeStat == null) {
					throw new ServerException(STRINGS[41]
							+ fileName + STRINGS[43]
							+ childFsInode.getInodeNumber() + STRINGS[7]);
				}

			} catch (FsException e) {
				// An FsException marks just this child as skipped; an IOException ends the build.
				skip = true;
				log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(),
						STRINGS[47] + filePath
								+ STRINGS[40] + fsInode.getInodeNumber()
								+ STRINGS[45] + e.getMessage()));
			} catch (IOException e) {
				throw new ServerException(
						STRINGS[47] + filePath
								+ STRINGS[43] + fsInode.getInodeNumber()
								+ STRINGS[45] + e.getMessage() + "", e);
			}

			if (!skip) {
				nextInodeOffset = writeInode(childPath, fsInodeStat, childFsInode);
			} else {
				// A skipped child still gets an offset slot, holding 0xFFFFFFFF, so the number of
				// slots still matches the recorded entry count.
				nextInodeOffset = 0xFFFFFFFFL;
			}

			fileList.writeNextInodeOffset(listDirectory, nextInodeOffset);
		}

		return rp;
	}


	/**
	 * Depends on the set field loaded by doWork, and charges the deletion to that set's quota
	 * through its own tracker.
	 */
	public void removeExistingFile(File file) throws ServerException {

		QuotaTracker quota = null;

		try {

			if (file.exists()) {
				quota = new QuotaTracker(taskSignal, set, true);

				// The length is read before deleting, because File.length returns 0 once the file
				// is gone.
				long size = file.length();

				if (file.delete() == false) {
					throw new ServerException(
							STRINGS[51]
									+ file.getAbsolutePath());
				}
				// Bytes are freed only after the delete succeeds; if it fails, the exception is
				// thrown before any quota is credited.
				quota.freeBytes(size);
			}

		} finally {

			// The tracker exists only when a file was found, and it is released on both success
			// and failure.
			if (quota != null)
				quota.release();
		}
	}

}
