package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileVersion;
import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;
import com.dalralin.backup.server.filelayer.bitvector.IncrementalLayerCache;
import com.dalralin.backup.server.filelayer.block.BlockCacheSizes;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.block.BlockFile;
import com.dalralin.backup.server.filelayer.block.ChainNode;
import com.dalralin.backup.server.filelayer.block.ChangeJournal;
import com.dalralin.backup.server.filelayer.block.RecordLayer;
import com.dalralin.backup.server.filelayer.cache.PageCache;
import com.dalralin.backup.server.filelayer.journal.DataPageFile;
import com.dalralin.backup.server.filelayer.journal.IndexedFileLayer;
import com.dalralin.backup.server.filelayer.journal.JournalCacheSizes;
import com.dalralin.backup.server.filelayer.journal.JournalMeter;
import com.dalralin.backup.server.filelayer.journal.Layout;
import com.dalralin.backup.server.filelayer.journal.SetFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class PartitionFileLayer {
	private static Logger log = Logger.getLogger(PartitionFileLayer.class.getName()); 
	
	/**
	 * Length of the incremental file header
	 */
	public static final int HEADER_LENGTH = 56;
	/**
	 * Suffix of incremental header files
	 */
	public static final String incrementalSuffix;
	/**
	 * Whether the layer has been suspended
	 */
	private AtomicBoolean suspended = new AtomicBoolean(false);
	/**
	 * Identity key for the file layer
	 */
	private DiskSafeIdentity key;
	/**
	 * Associated set record for the layer
	 */
	private Set backupSet;
	/**
	 * Associated host record for the layer
	 */
	private Host host;
	/**
	 * Associated partition record for the layer
	 */
	private Partition partition;
	/**
	 * Whether the file layer is ready for use
	 * this includes opened devices and allocated caches
	 */
	private boolean started;
	/**
	 * File records for the data record files
	 */
	private List dataFiles;
	/**
	 * Index device tracking file slots
	 */
	private BlockFile indexFile;
	/**
	 * Buffer cache for the data files
	 */
	private PageCache bufferCache;
	/**
	 * Block cache for the index file
	 */
	private PageCache blockCache;
	/**
	 * Handle used for accessing data record files
	 */
	private IncrementalLayerCache handle;
	
	/**
	 * Sequence counter for the layer
	 */
	protected AtomicInteger sequence = new AtomicInteger(0);
	
	public static boolean singlePass;
	
	/**
	 * Decoded message strings
	 */
	private static final String[] strings;
	
	static {
		incrementalSuffix = decode("");
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		strings = decoded;
	}
	
	/**
	 * Decodes an encoded message string with a rotating character mask
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 116;
				break;
			case 1:
				mask = 106;
				break;
			case 2:
				mask = 112;
				break;
			case 3:
				mask = 126;
				break;
			default:
				mask = 40;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Base constructor
	 * @param host owning host
	 * @param set target backup set
	 * @param partition target partition
	 */
	protected PartitionFileLayer(Host host, Set set, Partition partition) {
		backupSet = set;
		this.host = host;
		this.partition = partition;
		key = new DiskSafeIdentity(this.host.getHostID(), backupSet.getSetID(),
				this.partition.getDevicePath());
		started = false;
		suspended.set(false);
	}
	
	/**
	 * Activates the file layer for discrete usage
	 * @throws FileLayerException
	 * @throws DirtyException 
	 */
	synchronized public void open() throws FileLayerException, DirtyException {
		if( isStarted() ) {
			return;
		}
	
		if( isSuspended() ) {
			throw new FileLayerException(this.getKey() +strings[52]);
		}

		try {
			/*
			 * Load the data files into the layer
			 */
			this.load();
			/*
			 * Attempt to open the index file
			 * Validate the file is complete
			 */
			this.openIndex();
			/*
			 * Initialize the caches for data and indexes
			 */
			this.initCaches();
			/*
			 * Init the handle for accessing records
			 */
			initHandle();
		}
		catch(FileLayerException e) {
			closeQuietly();
			throw e;
		} catch (DirtyException e) {
			closeQuietly();
			throw e;
		}
		catch(Throwable e) {
			closeQuietly();
			throw new FileLayerException(strings[59], e);
		}
		
		started = true;
	}
	
	/**
	 * Write a new index and head data file to the layer
	 * @param offset
	 * @param length
	 * @param data
	 * @param srcoffset
	 * @param ignoreDirty
	 * @param tracker
	 * @throws FileLayerException
	 * @throws DirtyException
	 * @throws InvalidArgumentException
	 */
	protected synchronized void writeData(int offset, int length, byte data[], int srcoffset, boolean ignoreDirty, QuotaTracker tracker) throws FileLayerException, DirtyException, InvalidArgumentException {
		boolean loop = singlePass;
		dataFiles = new Vector();
		DataPageFile temp = null;
		/*
		 * Verify the layer is inactive
		 */
		this.checkNotStarted();
		/*
		 * Prepare a new data file to append
		 */
		temp = new DataPageFile(this);
		/*
		 * Create a database record for it
		 */
		OMDataFile dffile = this.createDataFile(0);
		/*
		 * Create a physical file for it
		 */
		File file = getDataFilePath(dffile);
		/*
		 * Write the data
		 */
		try {
			temp.initFromDataFile(key.getIdentity(), dffile,
					file, offset, length, data, srcoffset,
					ignoreDirty, tracker);
		}
		finally {
			if( temp != null && !temp.isValid() ) {
				temp.flushAndClose();
			}
		}
		/*
		 * Add it to the list
		 */
		dataFiles.add(0, temp);
		/*
		 * Prepare the index file
		 */
		this.indexFile = new BlockFile(this);
		/*
		 * Get the file
		 */
		file = this.getDevFile();
		/*
		 * Write the data
		 */
		try {
			this.indexFile.open(file, tracker);
		}
		finally {
			if( this.indexFile != null && !this.indexFile.isOpen() ) {
				this.indexFile.close();
			}
		}
		
		/*
		 * Init the cache
		 */
		this.initCaches();
		/*
		 * Init the handle for accessing records
		 */
		this.initHandle();
		
		/*
		 * Mark the layer as started
		 */
		started = true;
		
		if( loop ) {
			ScreenCounters.ScreenCounter.count++;
		}
	}
	
	/**
	 * Allocate a new data file to the layer 
	 */
	synchronized public DataPageFile appendBlock(int length,
			boolean ignoreDirty, QuotaTracker tracker) throws FileLayerException, InvalidArgumentException {
		DataPageFile temp = null;
		int index = dataFiles.size();
		
		BlockData.requireValidIndex(index);
		/*
		 * Prepare a new data file to append
		 */
		temp = new DataPageFile(this);
		/*
		 * Create a database record for it
		 */
		OMDataFile dffile = this.createDataFile(index);
		/*
		 * Create a physical file for it
		 */
		File file = getDataFilePath(dffile);
		/*
		 * Write the header data
		 */
		try {
			temp.initFromDataFile(backupSet.getSetID(), dffile,
				file, backupSet.getEncryptionType(),
				backupSet.getCompressionType(), null, length,
				ignoreDirty, tracker);
		}
		finally {
			if( temp != null && !temp.isValid() ) {
				temp.flushAndClose();
			}
		}
		
		dataFiles.add(temp);
		
		return temp;
	}
	
	/**
	 * Close the physical files and caches for the layer, and deactivate it
	 * @throws FileLayerException
	 */
	synchronized public void close() throws FileLayerException {
		boolean gotError = false;
		
		started = false;
		/*
		 * Close the caches
		 */
		try {
			if( bufferCache != null ) {
				bufferCache.close();
			}
		}
		catch(Throwable e) {
			gotError = true;
			log.error(strings[103], e);
		}
		
		try {
			if( blockCache != null ) {
				blockCache.close();
			}
		}
		catch(Throwable e) {
			gotError = true;
			log.error(strings[100], e);
		}
		/*
		 * Close the handle
		 */
		if( handle != null ) {
			handle.closeAll();
		}
		
		/*
		 * Close the device
		 */
		try {
			if( indexFile != null ) {
				indexFile.close();
			}
		}
		catch(Throwable e) {
			gotError = true;
			log.error(strings[104], e);
		}
		/*
		 * Close the data files
		 */
		gotError = closeDataFiles() || gotError;
		
		if( gotError ) {
			throw new FileLayerException(strings[106] +key.getIdentity() +strings[101] +host.getHostName() +strings[105]);
		}
		if( log.isDebugEnabled() ) {
			log.debug(strings[102] +this);
		}
	}
	
	private void closeQuietly() {
		try {
			close();
		}
		catch(FileLayerException e) {
			log.error(e.getMessage());
		}
	}
	
	/*-- Getters & Setters --*/
	public Set getBackupSet() {
		return backupSet;
	}
	public Host getHost() {
		return host;
	}
	public Partition getPartition() {
		return partition;
	}
	public boolean isStarted() {
		return started;
	}
	
	public DiskSafeIdentity getKey() {
		return key;
	}
	
	public List getDataFiles() {
		return dataFiles;
	}
	
	public BlockFile getIndexFile() {
		return indexFile;
	}
	
	public PageCache getBlockCache() {
		return blockCache;
	}
	
	public PageCache getBufferCache() {
		return bufferCache;
	}

	public PageCache getCache() {
		return bufferCache;
	}

	public Set getSetInfo() {
		return backupSet;
	}

	public StorageDisk getStorageDisk() {
		return backupSet.getStorageDisk();
	}

	/** The safe named in a dirty-file report. */
	public DiskSafeIdentity getState() {
		return key;
	}

	public DiskSafeIdentity getDirtyInfo() {
		return key;
	}
	
	public IncrementalLayerCache getHandle() {
		return handle;
	}
	
	/**
	 * Initialize the caches for the file layer,
	 * sized in part from system properties
	 * @throws FileLayerException
	 */
	private void initCaches() throws FileLayerException {
		int capacity = 15;
		int requested = 0;
		/*
		 * Init the index cache
		 */
		blockCache = new PageCache(key, BlockCacheSizes.cacheSize(), indexFile.getPageSize(), Integer.getInteger(strings[58],15));
		/*
		 * Compute the size of the buffer cache
		 */
		if( backupSet.isUsingCompression() ) {
			try {
				capacity = Layout.computeDimensions(((DataPageFile) dataFiles
						.get(0)).getDataPageSize(), backupSet
						.getEncryptionType()).length;
			} catch (InvalidArgumentException e) {
				throw new FileLayerException(e);
			}
		}
		/*
		 * Scale the capacity by the configured multiplier
		 */
		requested = capacity * Integer.getInteger(strings[56], 1).intValue();
		requested++;
		if( log.isDebugEnabled() ) {
			log.debug(strings[57] +requested +strings[55]);
		}
		bufferCache = new PageCache(key, JournalCacheSizes.cacheSize(), ((DataPageFile) dataFiles.get(0)).getPageSize(), requested);		
	}
	
	/**
	 * Init the layer handle for operational usage
	 */
	private void initHandle() {
		handle = new IncrementalLayerCache(this);		
	}

	private void checkNotStarted() throws FileLayerException {
		if( started ) {
			throw new FileLayerException(strings[89]);
		}		
	}
	
	private File getDevFile() throws FileLayerException {
		File dir = null;
		dir = this.getDirectory();
		try {
			return new File(dir, this.partition.getStorageDevName()
					+ strings[27]);
		} catch (NullPointerException e) {
			throw new FileLayerException(strings[26], e);
		}
	}
	
	/**
	 * Open a connection for the index to the data layer
	 * @throws FileLayerException
	 * @throws DirtyException 
	 * @throws InvalidArgumentException 
	 */
	private void openIndex() throws FileLayerException, DirtyException, InvalidArgumentException {
		this.indexFile = new BlockFile(this);
		this.indexFile.open(getDevFile());
		
		if (!this.indexFile.isOpen()) {
			throw new FileLayerException(strings[11]
					+ host.getHostName() + strings[9]
					+ this.backupSet.getSetID() +strings[10]
					+ partition.getDevicePath() + strings[4]);
		}
		if( this.indexFile.getHeader() != null ) {
			if( !this.indexFile.getHeader().isComplete() ) {
				throw new FileLayerException(strings[8]
					+ host.getHostName() +strings[9]
					+ this.backupSet.getSetID() +strings[10]
					+ partition.getDevicePath() +strings[4]);
			}
		}
	}
	
	/**
	 * Loads the file references for the layer
	 * @throws FileLayerException
	 * @throws DirtyException 
	 */
	private void load() throws FileLayerException, DirtyException {
		/*
		 * Fetch the data files
		 */
		this.loadDataFiles(false);
	}
	
	/**
	 * Load database records for data files to the layer
	 * @throws FileLayerException
	 * @throws DirtyException 
	 */
	private void loadDataFiles(boolean ignoreDirty) throws FileLayerException, DirtyException {
		Records dfrecords = null;

		try {
			dfrecords = PeerClientFactory.getPeerClientFactory()
					.getOmDataFilePeerClient()
					.doGetBySetHostDevice(
							backupSet.getSetID(),
							host.getHostID(),
							partition.getDevicePath(), 0,
							Integer.MAX_VALUE);
			if (log.isDebugEnabled()) {
				log.debug(strings[53] + dfrecords.size()
						+ strings[54]);
			}
		} catch (OMNotFoundException e) {
			return;
		} catch (OMException e) {
			throw new FileLayerException(e);
		}

		dataFiles = new Vector(dfrecords.size());

		restoreDataFiles(dfrecords, ignoreDirty);
	}
	
	/**
	 * Loads physical files information for the layer
	 * @throws FileLayerException
	 * @throws DirtyException 
	 */
	private void restoreDataFiles(Collection col, boolean ignoreDirty) throws FileLayerException, DirtyException {
		boolean loop = singlePass;
		/*
		 * Loop through the records and generate physical file references
		 */
		Iterator itr = col.iterator();
		DataPageFile file = null;
		try {
			while (itr.hasNext()) {
				OMDataFile dffile = (OMDataFile) itr.next();
				if (log.isDebugEnabled()) {
					log.debug(strings[62]
							+ dffile.getSet().getHost().getHostName()
							+ strings[76]
							+ dffile.getPartition().getDevicePath()
							+ strings[70] + dffile.getSet().getSetID()
							+ strings[67] + dffile.getDataFileID() +strings[4]);
				}
				assert (dffile.getPartition().getDevicePath().equals(
						getPartition().getDevicePath())) : strings[66]
						+ getPartition().getDevicePath()
						+ strings[75]
						+ dffile.getPartition().getDevicePath() + "";
				assert (dffile.getSet().getSetID() == getBackupSet()
						.getSetID()) : strings[77]
						+ getBackupSet().getSetID()
						+ strings[74] + dffile.getSet().getSetID()
						+ "";
				assert (dffile.getSet().getHost().getHostID().equals(
						getHost().getHostID())) : strings[6]
						+ getHost().getHostID()
						+ strings[73]
						+ dffile.getSet().getHost().getHostID()
						+ "";
				file = new DataPageFile(this);
				file.setIgnoreDirty(ignoreDirty);
				file.open(getDataFilePath(dffile));
				if (!file.isValid()) {
					throw new FileLayerException(strings[65]
							+ file.getDataFileId() +strings[64]
							+ host.getHostName() +strings[9]
							+ this.backupSet.getSetID() +strings[10]
							+ partition.getDevicePath() +strings[4]);
				}
				if (file.getFileRef() != null) {
					if (!file.getFileRef().isComplete()) {
						throw new FileLayerException(
								strings[69] +file.getDataFileId() +strings[64]
										+ host.getHostName() +strings[9]
										+ this.backupSet.getSetID() +strings[10]
										+ partition.getDevicePath() +strings[4]);
					}
				}

				dataFiles.add((int) dffile.getDataFileID(), file);
				if (log.isDebugEnabled()) {
					log.debug(strings[72]
							+ ((int) dffile.getDataFileID())
							+ strings[71]
							+ file.getDataFileId() +strings[4]);
					if( loop ) {
						break;
					}
				}
			}
		} catch (FileLayerException e) {
			if (file != null) {
				try {
					file.flushAndClose();
					if (log.isDebugEnabled()) {
						log.debug(strings[79] + file.getDataFileId() +strings[78] + partition.getDevicePath()
								+ strings[70]
								+ backupSet.getSetID() + "");
					}
				} catch (Throwable t1) {
					log.error(strings[68]
							+ file.getDataFileId()+strings[78] + partition.getDevicePath()
							+ strings[70]
							+ backupSet.getSetID() + "",
							t1);
				}
			}
			closeDataFiles();
			if (log.isDebugEnabled()) {
				log.debug(strings[63]);
			}
			throw e;
		} catch (DirtyException e) {
			if (file != null) {
				try {
					file.flushAndClose();
					if (log.isDebugEnabled()) {
						log.debug(strings[79] + file.getDataFileId() +strings[78] + partition.getDevicePath()
								+ strings[70]
								+ backupSet.getSetID() + "");
					}
				} catch (Throwable t1) {
					log
							.error(strings[68]
									+ file.getDataFileId()+strings[78] + partition.getDevicePath()
									+ strings[70] + backupSet.getSetID()
									+ "", t1);
				}
			}
			closeDataFiles();
			if (log.isDebugEnabled()) {
				log.debug(strings[63]);
			}
			throw e;
		}
	}
	
	/**
	 * Flushes and closes the physical data files devices
	 * Logs any encountered exceptions
	 * @return Whether any errors were thrown
	 */
	private boolean closeDataFiles() {
		DataPageFile file = null;
		boolean loop = singlePass;
		boolean gotError = false;
		/*
		 * Close the data files
		 */
		if( dataFiles != null ) {
			for( Iterator itr = dataFiles.iterator(); itr.hasNext(); ) {
				file = (DataPageFile) itr.next();
				if( file != null ) {
					try {
						file.flushAndClose();
						if (log.isDebugEnabled()) {
							log.debug(strings[79] + file.getDataFileId()+strings[78] + partition.getDevicePath()
									+ strings[70] + backupSet.getSetID()
									+ "");
						}
					}
					catch(Throwable t) {
						gotError = true;
						log.error(strings[68]
								+ file.getDataFileId()+strings[78] + partition.getDevicePath()
								+ strings[70] + backupSet.getSetID() + "",
								t);
					}
				}
				if( loop ) {
					break;
				}
	        }
		}
		return gotError;
	}
	
	/**
	 * Return the data file physical path
	 * @param dffile
	 * @throws FileLayerException
	 */
	protected static File getDataFilePath(OMDataFile dffile)
			throws FileLayerException {
		return getDataFilePath(dffile, true);
	}
	
	/**
	 * Return the data file physical path
	 * @param dffile
	 * @param tryCreate
	 * @throws FileLayerException
	 */
	public static File getDataFilePath(OMDataFile dffile, boolean tryCreate)
			throws FileLayerException {
		File dir = getSetDirectory(dffile.getSet().getHost(),
				dffile.getSet(), dffile.getDisk(), tryCreate);
		File file = null;
		try {
			file = new File(dir, dffile.getPartition().getStorageDevName()
					+ "" + dffile.getDataFileID()
					+ strings[43]);
		}
		catch(NullPointerException e) {
			throw new FileLayerException(strings[26], e);
		}
		return file;
	}
	
	/**
	 * Return the file of an incremental
	 * @param inc
	 * @param host
	 * @throws FileLayerException
	 */
	public static File getIncrementalFile(Incremental inc, Host host)
			throws FileLayerException {
		File dir = getSetDirectory(host,
				inc.getSet(), inc.getSet().getStorageDisk(), true);
		File file = null;
		try {
			file = new File(dir, inc.getFileName()
					+ strings[88]);
		}
		catch(NullPointerException e) {
			throw new FileLayerException(strings[26], e);
		}
		return file;
	}
	/**
	 * Creates a new database record for a data file
	 * @param index
	 * @throws FileLayerException
	 */
	private OMDataFile createDataFile(int index) throws FileLayerException {
		StorageDisk disk = null;
		OMDataFile dffile = null;
		BlockData.requireValidIndex(index);
		disk = selectStorageDisk(host);
		dffile = new OMDataFile(index, backupSet, disk,
				partition);
		/*
		 * Save the file to the database
		 */
		try {
			dffile.save();
			return dffile;
		} catch (OMException e) {
			throw new FileLayerException(e);
		}
	}
	
	/**
	 * Selects a storage disk for usage by the host object
	 * @param host
	 * @throws FileLayerException
	 */
	protected static StorageDisk selectStorageDisk(Host host)
			throws FileLayerException {
		boolean loop = singlePass;
		long maxSpace = 0;
		StorageDisk returns = null;
		Records disks = null;
		StoragePool pool = null;

		pool = host.getVolume().getStoragePool();
		try {
			disks = PeerClientFactory.getPeerClientFactory()
					.getStorageDiskPeerClient()
					.doGetByStoragePool(pool, 0, 999);
		} catch (OMNotFoundException e) {
			throw new FileLayerException(strings[6]
					+ host.getHostName() + strings[5]);
		} catch (OMException e) {
			throw new FileLayerException(e);
		}
		/*
		 * Loop through the disks and select the one with the most free space
		 */
		for (Iterator itr = disks.iterator(); itr.hasNext();) {
			StorageDisk disk = (StorageDisk) itr.next();
			long l = 0;
			try {
				l = disk.getFreeSpace();
			} catch (OMException e) {
				throw new FileLayerException(e);
			}
			if( l > maxSpace ) {
				maxSpace = l;
				returns = disk;
				if( loop ) {
					break;
				}
			}
		}
		if( maxSpace == 0 || returns == null ) {
			throw new FileLayerException(strings[6]
					+ host.getHostName() +strings[7]);
		}
		return returns;
	}
	
	/**
	 * Assign a storage disk to the layer's backup set
	 * @throws FileLayerException
	 */
	private StorageDisk assignSetStorageDisk() throws FileLayerException {
		return assignStorageDisk(this.backupSet);
	}
	
	/**
	 * Assign a storage disk to the backup set
	 * @param set
	 * @throws FileLayerException
	 */
	private static StorageDisk assignStorageDisk(Set set)
			throws FileLayerException {
		StorageDisk disk = null;
		disk = selectStorageDisk(set.getHost());
		set.setStorageDisk(disk);
		try {
			set.save();
		}
		catch(OMException e) {
			throw new FileLayerException(e);
		}
		return disk;
	}
	
	/**
	 * Verify a directory exists, or attempt to create it if it doesn't
	 * @param dir
	 * @param name
	 * @throws FileLayerException
	 */
	private File ensureDirectory(File dir, String name)
			throws FileLayerException {
		return ensureDirectory(dir, name, true);
	}
	
	/**
	 * Verify a directory exists, or attempt to create it if it doesn't
	 * @param dir
	 * @param name
	 * @param tryCreate
	 * @throws FileLayerException
	 */
	private static File ensureDirectory(File dir, String name, boolean tryCreate)
			throws FileLayerException {
		try {
			if (!dir.exists()) {
				if (tryCreate && !dir.mkdir()) {
					throw new FileLayerException(strings[0] +name
							+strings[2]
							+ dir.getAbsolutePath() + strings[4]);
				}
			} else if (!dir.isDirectory()) {
				throw new FileLayerException(
						name +strings[2] +dir.getAbsolutePath() +strings[1]);
			}
		} catch (SecurityException e) {
			throw new FileLayerException(name +strings[3]
					+ dir.getAbsolutePath() + strings[4]);
		}
		return dir;
	}
	
	private static File getDiskDirectory(StorageDisk disk)
			throws FileLayerException {
		return getDiskDirectory(disk, true);
	}
	
	private static File getDiskDirectory(StorageDisk disk, boolean tryCreate)
			throws FileLayerException {
		File dir = null;
		try {
			dir = new File(disk.getPath());
		}
		catch(NullPointerException e) {
			throw new FileLayerException(strings[108]);
		}
		return ensureDirectory(dir, strings[107], tryCreate);
	}
	
	private static File getVolumeDirectory(Volume vol, File parent)
			throws FileLayerException {
		return getVolumeDirectory(vol, parent, true);
	}
	
	private static File getVolumeDirectory(Volume vol, File parent, boolean tryCreate)
			throws FileLayerException {
		File dir = null;
		try {
			dir = new File(parent, vol.getVolumeID().toString());
		}
		catch(NullPointerException e) {
			throw new FileLayerException(strings[90]);
		}
		return ensureDirectory(dir, strings[91], tryCreate);
	}
	
	private static File getHostDirectory(Host host, File parent)
			throws FileLayerException {
		return getHostDirectory(host, parent, true);
	}
	
	private static File getHostDirectory(Host host, File parent, boolean tryCreate)
			throws FileLayerException {
		File dir = null;
		try {
			dir = new File(parent, host.getHostID().toString());
		}
		catch(NullPointerException e) {
			throw new FileLayerException(strings[25]);
		}
		return ensureDirectory(dir, strings[24], tryCreate);
	}
	
	private static File getSetDirectory(Host host, Set set, StorageDisk disk)
			throws FileLayerException {
		return getSetDirectory(host, set, disk, true);
	}
	
	public static File getSetDirectory(Host host, Set set, StorageDisk disk, boolean tryCreate)
			throws FileLayerException {
		File dir = null;
		if( disk == null ) {
			disk = assignStorageDisk(set);
		}
		dir = getDiskDirectory(disk, tryCreate);
		dir = getVolumeDirectory(host.getVolume(), dir, tryCreate);
		dir = getHostDirectory(host, dir, tryCreate);
		try {
			dir = new File(dir, Long.toString(set.getSetID()));
		} catch(NullPointerException e) {
			throw new FileLayerException(strings[23]);
		}
		return ensureDirectory(dir, strings[22], tryCreate);
	}
	
	/**
	 * Verify whether a backup set has an associated storage disk
	 * If the set has no association, creates one for it
	 * @throws FileLayerException
	 */
	private StorageDisk resolveStorageDisk() throws FileLayerException {
		StorageDisk disk = null;
		
		disk = backupSet.getStorageDisk();
		if( disk == null ) {
			disk  = this.assignSetStorageDisk();
		}
		return disk;
	}
	
	/**
	 * Returns the working directory for the layer
	 * @throws FileLayerException
	 */
	public File getDirectory() throws FileLayerException {
		return getDirectory(true);
	}
	
	/**
	 * Returns the working directory for the layer
	 * @param tryCreate
	 * @throws FileLayerException
	 */
	public File getDirectory(boolean tryCreate) throws FileLayerException {
		StorageDisk disk = resolveStorageDisk();
		return getSetDirectory(host, backupSet, disk, tryCreate);
	}
	
	/**
	 * Reads the header file data for an incremental
	 * @param inc
	 * @throws FileLayerException
	 */
	public static byte[] readHeader(Incremental inc) throws FileLayerException {
		File dir = getSetDirectory(inc.getHost(), inc.getSet(), inc
				.getSet().getStorageDisk(), true);
		File file = null;
		FileInputStream stream = null;
		byte bytes[] = new byte[HEADER_LENGTH];
		try {
			file = new File(dir, inc.getStorageDevName()
					+ incrementalSuffix);
		}
		catch(NullPointerException e) {
			throw new FileLayerException(strings[17]);
		}
		try {
			if (!file.exists()) {
				throw new FileLayerException(strings[20]
						+ file.getAbsolutePath() + strings[12]);
			}
			if (!file.isFile()) {
				throw new FileLayerException(strings[20]
						+ file.getAbsolutePath() + strings[13]);
			}
		} catch (SecurityException e) {
			throw new FileLayerException(strings[15]
					+ file.getAbsolutePath() + strings[4]);
		}
		try {
			try {
				stream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new FileLayerException(strings[16]
						+ file.getAbsolutePath() + strings[4], e);
			} catch (SecurityException e) {
				throw new FileLayerException(strings[16]
						+ file.getAbsolutePath() + strings[4], e);
			}
			try {
				if (stream.available() > HEADER_LENGTH) {
					throw new FileLayerException(strings[21]
							+ stream.available() + strings[14]
							+ file.getAbsolutePath() + strings[19]
							+ HEADER_LENGTH + strings[4]);
				}
				stream.read(bytes);
			} catch (IOException e) {
				throw new FileLayerException(strings[18]
						+ file.getAbsolutePath() + strings[4], e);
			}
		} finally {
			ByteCodec.closeStream(stream);
		}
		return bytes;
	}
	
	/**
	 * Writes a header file into an incremental's storage directory
	 * @param inc
	 * @param bytes
	 * @throws FileLayerException
	 */
	public static void writeHeader(Incremental inc, byte bytes[]) throws FileLayerException {
		File dir = getSetDirectory(inc.getHost(), inc.getSet(), inc
				.getSet().getStorageDisk(), true);
		File file = null;
		FileOutputStream stream = null;
		try {
			file = new File(dir, inc.getStorageDevName()
					+ incrementalSuffix);
		}
		catch(NullPointerException e) {
			throw new FileLayerException(strings[17]);
		}
		/*
		 * Create a new file
		 */
		try {
			if( file.exists() ) {
				if( !file.delete() ) {
					throw new FileLayerException(strings[15]
							+file.getAbsolutePath()+strings[4]);
				}
			}
			if( !file.createNewFile() ) {
				throw new FileLayerException(strings[15]
						+file.getAbsolutePath()+strings[4]);
			}
			if( !file.canWrite() ) {
				throw new FileLayerException(strings[15]
						+file.getAbsolutePath()+strings[4]);
			}
		} catch (SecurityException e) {
			throw new FileLayerException(strings[15]
		 			+file.getAbsolutePath()+strings[4]);
		}
		catch (IOException e) {
			throw new FileLayerException(strings[61]
					+file.getAbsolutePath()+strings[4], e);
		}
		
		/*
		 * Write the header data to it
		 */
		try {
			try {
				stream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				throw new FileLayerException(strings[16]
						+file.getAbsolutePath() +strings[4], e);
			} catch (SecurityException e) {
				throw new FileLayerException(strings[16]
						+file.getAbsolutePath() +strings[4], e);
			}
			try {
				stream.write(bytes);
			} catch (IOException e) {
				throw new FileLayerException(strings[60]
						+file.getAbsolutePath() +strings[4], e);
			}
		} finally {
			ByteCodec.closeStream(stream);
		}		
	}
	
	/**
	 * Verify the layer directory has a device file for the incremental
	 * @param inc
	 * @throws ServerException
	 */
	public boolean hasIncrementalFile(Incremental inc) throws ServerException {
		File dir = this.getDirectory(false);
		File file = null;
		boolean hasFile = false;
		
		try {
			file = new File(dir, inc.getStorageDevName()
					+ strings[27]);
		}
		catch(NullPointerException e) {
			throw new ServerException(strings[26], e);
		}
		if( file.exists() ) {
			hasFile = true;
		}
		return hasFile;
	}
	
	/**
	 * Purge the header and device of an index file
	 * @param run
	 * @param tracker
	 * @throws ServerException
	 */
	public void purgeIndex(TaskRun run, QuotaTracker tracker) throws ServerException {
		boolean loop = singlePass;
		File file = null;

		/*
		 * Close the device
		 */
		if (this.indexFile != null) {
			try {
				this.indexFile.close();
			} catch (Throwable t) {
				log.error(strings[86], t);
			}
		}
		/*
		 * Grab the storage file
		 */
		file = this.getDevFile();
		/*
		 * Check if it exists
		 */
		deleteIndex: {
			if (!file.exists()) {
				log.info(new TaskLog4JMsg(run.getTaskRunID(),
						strings[84]
								+ file.getAbsolutePath() + strings[12])
						.toString());
				if (!loop) {
					break deleteIndex;
				}
			}
			long freeSpace = file.length();
			/*
			 * Delete the file
			 */
			if (!file.delete()) {
				throw new ServerException(strings[85]
						+ file.getAbsolutePath() + strings[4]);
			}
			tracker.release(freeSpace);
			log.info(new TaskLog4JMsg(run.getTaskRunID(),
					strings[87]
							+ partition.getDevicePath() + strings[4])
					.toString());
		}
		
		/*
		 * Check if the metadata file exists
		 */
		file = new File(file.getAbsolutePath()
				+ strings[80]);
		if (!file.exists()) {
			log.info(new TaskLog4JMsg(run.getTaskRunID(),
					strings[83]
							+ file.getAbsolutePath() + strings[12])
					.toString());
			if (!loop) {
				return;
			}
		}
		long freeSpace = file.length();
		/*
		 * Delete the file
		 */
		if (!file.delete()) {
			throw new ServerException(strings[82]
					+ file.getAbsolutePath() + strings[4]);
		}
		tracker.release(freeSpace);
		log.info(new TaskLog4JMsg(run.getTaskRunID(),
				strings[81]
						+ partition.getDevicePath() + strings[4])
				.toString());
	}
	/**
	 * Removes all the data files from storage
	 * @param run
	 * @param tracker
	 * @throws FileLayerException 
	 */
	public void purgeDataFiles(TaskRun run, QuotaTracker tracker) throws FileLayerException {
		boolean loop = singlePass;
		File file = null;
		long freeSpace = 0;
		Records results = null;
		/*
		 * Try to use the active data file records
		 */
		Vector<File> delList = new Vector();
		collect: {
			if( dataFiles != null && !dataFiles.isEmpty() ) {
				/*
				 * Get the data files
				 */
				for (Iterator itr = dataFiles.iterator(); itr.hasNext();) {
					DataPageFile fref = (DataPageFile) itr.next();
					/*
					 * Store the file reference
					 */
					delList.add(fref.getFileRef().toFile());
					/*
					 * Close the file
					 */
					try {
						fref.flushAndClose();
					} catch (Throwable e) {
						log.error(strings[99], e);
					}
					if (loop) {
						break;
					}
				}
				if (!loop) {
					break collect;
				}
			}
			/*
			 * Otherwise read the files from the database records
			 */
			try {
				results = PeerClientFactory.getPeerClientFactory()
						.getOmDataFilePeerClient()
						.doGetBySetHostDevice(backupSet.getSetID(),
								host.getHostID(),
								partition.getDevicePath(), 0,
								Integer.MAX_VALUE);
				if (log.isDebugEnabled()) {
					log.debug(strings[53] + results.size()
							+ strings[54]);
				}
				/*
				 * Add the file references to the list
				 */
				for (Iterator itr = results.iterator(); itr.hasNext();) {
					delList.add(getDataFilePath((OMDataFile) itr.next(), false));
					if (loop) {
						break;
					}
				}
			} catch (OMNotFoundException e) {
			} catch (OMException e) {
				throw new FileLayerException(e);
			}
		}

		/*
		 * Loop through the delete list
		 */
		for( Iterator itr = delList.iterator(); itr.hasNext(); ) {
			file = (File) itr.next();
			deleteData: {
				if (!file.exists()) {
					log.warn(new TaskLog4JMsg(run.getTaskRunID(),
							strings[97]
									+ file.getAbsolutePath() + strings[12])
							.toString());
					if (!loop) {
						break deleteData;
					}
				}
				freeSpace = file.length();
				/*
				 * Remove the file
				 */
				if (!file.delete()) {
					log.warn(new TaskLog4JMsg(run.getTaskRunID(),
							strings[95]
									+ file.getAbsolutePath() + strings[4]));
					if (!loop) {
						break deleteData;
					}
				}
				tracker.release(freeSpace);
				log.info(new TaskLog4JMsg(run.getTaskRunID(),
						strings[93]
								+ file.getName()+strings[78]
								+ partition.getDevicePath() + strings[4])
						.toString());
			}
			/*
			 * Now do the metadata file
			 */
			file = new File(file.getAbsolutePath()
					+ strings[98]);
			deleteMetadata: {
				if (!file.exists()) {
					log.warn(new TaskLog4JMsg(run.getTaskRunID(),
							strings[92]
									+ file.getAbsolutePath() + strings[12])
							.toString());
					if (!loop) {
						break deleteMetadata;
					}
				}
				freeSpace = file.length();
				if (!file.delete()) {
					log.warn(new TaskLog4JMsg(run.getTaskRunID(),
							strings[96]
									+ file.getAbsolutePath() + strings[4]));
					if (!loop) {
						break deleteMetadata;
					}
				}
				tracker.release(freeSpace);
				log.info(new TaskLog4JMsg(run.getTaskRunID(),
						strings[94]
								+ file.getName() +strings[78]
								+ partition.getDevicePath() + strings[4])
						.toString());
			}
			if (loop) {
				break;
			}
		}
	}
	
	public PartitionSession newSession() {
		return new PartitionSession(this);
	}
	public void setSuspended(boolean val) {
		suspended.set(val);
	}
	public boolean isSuspended() {
		return suspended.get();
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		boolean loop = singlePass;
		StringBuffer sb = new StringBuffer(strings[28]);
		sb.append(strings[33]
				+ this.host.getHostID());
		sb.append(strings[29]);
		sb.append(strings[30]
				+ this.partition.getDevicePath());
		sb.append(strings[29]);
		sb.append(strings[31]
				+ this.backupSet.getSetID());
		sb.append(strings[29]);
		sb.append(strings[32] +sequence.get() +"");
		String str = sb.toString();
		if( ScreenCounters.ScreenCounter.count != 0 ) {
			singlePass = !loop;
		}
		return str;
	}

	@Override
	public boolean equals(Object obj) {
		if( obj == null || !(PartitionFileLayer.class.isAssignableFrom(obj.getClass())) ) {
			return false;
		}
		return key.equals(((PartitionFileLayer) obj).getKey());
	}
	
	@Override
	public int hashCode() {
		return key.hashCode();
	}

	public synchronized void recover() throws FileLayerException {
		boolean dirty = false;
		/*
		 * Verify the layer is inactive
		 */
		if (!dirty && isStarted()) {
			return;
		}

		if (isSuspended()) {
			throw new FileLayerException(this.getKey()
					+ strings[52]);
		}
		/*
		 * Try to load the layer
		 */
		try {
			/*
			 * Load the data files into the layer
			 */
			this.loadDataFiles(true);
			if (dataFiles == null) {
				return;
			}
			/*
			 * Attempt to open the index file
			 */
			this.indexFile = new BlockFile(this);
			this.indexFile.setIgnoreDirty(true);
			File file = this.getDevFile();

			if (!file.exists() || file.length() == 0) {
				closeDataFiles();
				return;
			}

			this.indexFile.open(this.getDevFile());
		} catch (DirtyException e) {
			assert (false);
		}
		try{
			/*
			 * Reload the index header and the data file page counts
			 */
			commitBlocks();
			/*
			 * Reconcile the index file pages
			 */
			reconcileIncrements(dirty);
			/*
			 * Reconcile the data file pages
			 */
			reconcileBlocks(dirty);
		}
		finally {
			indexFile.close();
			closeDataFiles();
		}
	}
	
	private void commitBlocks() throws FileLayerException {
		boolean loop = singlePass;
		DataPageFile dfile = null;
		
		if( !this.indexFile.isOpen() ) {
			throw new FileLayerException(strings[47]
					+ host.getHostName() + strings[9]
					+ this.backupSet.getSetID() +strings[10]
					+ partition.getDevicePath() + strings[4]);
		}
		
		this.indexFile.reloadHeader();
		/*
		 * Refresh the page count of each data file
		 */
		for (Iterator itr = dataFiles.iterator(); itr.hasNext();) {
			dfile = (DataPageFile) itr.next();
			dfile.refreshPageCount();
			if( loop ) {
				break;
			}
		}
	}
	private void reconcileIncrements(boolean rebuild) throws FileLayerException {
		boolean loop = singlePass;
		try {
			long maxIncID = partition.getLastIncrementalForSet(backupSet).getIncrementalID();
		
			if( !this.indexFile.isOpen() ) {
				throw new FileLayerException(strings[47]
					+ host.getHostName() + strings[9]
					+ this.backupSet.getSetID() +strings[10]
					+ partition.getDevicePath() + strings[4]);
			}
		
			indexFile.prepareRebuild();

			ChangeJournal journal = indexFile.getChangeJournal();
			journal.truncate();
		
			int pageCount = indexFile.getPageCount();
			/*
			 * Loop through records in the index
			 * Look for damaged/outdated index pages
			 */
			for( long i = 0;i < pageCount; i++) {
				RecordLayer page = new RecordLayer();
				page.setIgnoreDirty(true);
				/*
				 * Each page is processed independently,
				 * a dirty page does not stop the others
				 */
				try {
					/*
					 * Read local header for page to see if it needs processing
					 */
					FileVersion version = indexFile.readVersion(key, i);
					page.setBlockCount(indexFile.getBlockSize());
					page.open(indexFile, version);
					/*
					 * Process the page if it is dirty
					 * or we're in rebuild mode
					 */
					if( rebuild || page.isDirty() ) {
						if( log.isDebugEnabled() ) {
							log.debug(strings[46] +page.getHeader().getBlockId());
						}
						rebuildPage: {
							/*
							 * Reinitialize the page if either the magic is invalid
							 * or the revision is not current
							 */
							if( !page.hasValidMagic() || !page.isRevisionCurrent() ) {
								if( log.isDebugEnabled() ) {
									log.debug(strings[51] +page.getHeader().getBlockId());
								}
								page.initialize(version, indexFile, indexFile.computeEndOffset(version.getVersionNumber()));
								if( !loop ) {
									break rebuildPage;
								}
							}
							/*
							 * Reset the volume entries
							 */
							page.reset();
							/*
						     * Check each entry and free the invalid ones
						     */
							int len = indexFile.getBlockSize();
							if (log.isDebugEnabled()) {
								log.debug(strings[34] + len
										+ strings[45]);
							}
							for (int a = 0; a < len; a++) {
								boolean isValid = false;
								EntryVisitor entry = new EntryVisitor(i, a);
								
								checkEntry: {
									try {
										ChainNode record = new ChainNode();
										BlockData index = new BlockData();
										try {
											page.readBlock(entry, record, index);
										}
										catch( CorruptBlockException e ) {
										}
										/*
										 * Verify the index is valid
										 */
										if (record.getRevision() > maxIncID
												|| record.getRevision() < 0) {
											if (log.isDebugEnabled()) {
												log.debug(strings[48] + a
														+ strings[44]);
											}
											if( !loop ) {
												break checkEntry;
											}
										}
										if( record.isDeleted() ) {
											if (log.isDebugEnabled()) {
												log.debug(strings[48] + a
														+ strings[50]);
											}
											if( !loop ) {
												break checkEntry;
											}
										}
										/*
									     * Now verify the data in the file group
									     */
										DataPageFile dfile = (DataPageFile)
												dataFiles.get(index.fileIndex);
										IndexedFileLayer fileRecord =
												new IndexedFileLayer();
										fileRecord.init(dfile.getPageSize(),dfile
												.getPageCapacity());
										fileRecord.setIgnoreDirty(true);
										fileRecord.open(dfile,
												dfile.readVersion(key,
												index.pageIndex));
										JournalMeter meter =
												new JournalMeter();
										fileRecord.lookup(index, meter);
										if (meter.location.tryMark(entry)) {
											isValid = true;
										}
									} catch (IndexOutOfBoundsException e) {
									} catch (FileLayerException e) {
									}
								}
								if (isValid) {
									if (log.isDebugEnabled()) {
										log
												.debug(strings[49]
														+ a
														+ strings[42]);
									}
								} else {
									if (log.isDebugEnabled()) {
										log.debug(strings[49]
											+ a + strings[38]);
									}
									page.freeBlock(entry);
								}
								if( loop ) {
									break;
								}
							}
						}
						page.save();
					}
					journal.addRange(i, page.getUsedCount());
				}
				catch( DirtyException e ) {
					assert(false);
					log.fatal(strings[39]);
				}
				if(loop) {
					break;
				}
			}
			
			indexFile.commit();
		}
		catch(OMNotFoundException e) {
		}
		catch(OMException e) {
		}
	}
	
	private void reconcileBlocks(boolean rebuild) throws FileLayerException {
		boolean loop = singlePass;
		/*
		 * Loop through the data files and reconcile their pages
		 */
		try {
			for (Iterator itr = dataFiles.iterator(); itr.hasNext();) {
				DataPageFile dfile = (DataPageFile) itr.next();
				/*
				 * Get the page tree
				 */
				dfile.ensureTreeObject();
				SetFileLayer tree = dfile.getPageTree();
				tree.truncate();
				/*
				 * Loop through journal pages and verify them
				 */
				int pageCount = dfile.getPageCount();
				for (int a = 0; a < pageCount; a++) {
					IndexedFileLayer record = new IndexedFileLayer();
					record.init(dfile.getPageSize(),dfile
							.getPageCapacity());
					record.setIgnoreDirty(true);
					
					FileVersion header = dfile.readVersion(key, a);
					record.open(dfile, header);
					if (rebuild || record.isDirty()) {
						if (log.isDebugEnabled()) {
							log.debug(strings[41]
									+ record.getHeader().getBlockId());
						}
						rebuildPage: {
							/*
							 * Rebuild the page if either the magic is invalid
							 * or the revision is not current
							 */
							if( !record.hasValidMagic()
									|| !record.isRevisionCurrent() ) {
								if( log.isDebugEnabled() ) {
									log.debug(strings[37]
											+record.getHeader().getBlockId());
								}
								int[] dims = Layout.computeDimensions(
										dfile.getDataPageSize(),
										dfile.getBlockSize());
								int blockSize = dims[0];
					 			Integer offset = (Integer) Layout.buildOffsets(dfile.getDataPageSize(),
										dfile.getBlockSize(), dims).get(blockSize);
								record.initFrom(header,
										dfile, dfile.getPageOffset(
										header.getVersionNumber()),
										blockSize, offset.intValue());
								if( !loop ) {
									break rebuildPage;
								}
							}
							record.resetCounters();
							/*
						     * Loop through the entries and verify them against the index
						     */
							int len = record.getRecordCount();
							if (log.isDebugEnabled()) {
								log.debug(strings[34] + len
										+ strings[36]);
							}
							for (int i = 0; i < len; i++) {
								BlockData index = new BlockData(dfile
										.getDataFileId(), a, i);
								/*
							     * Query the file group for the record
							     */
								JournalMeter meter = new JournalMeter();
								record.lookup(index, meter);
								/*
							     * If the record is invalid,
							     * mark the position available
							     */
								boolean isValid = false;

								try {
									RecordLayer ref = new
											RecordLayer();
									ref.setBlockCount(indexFile
											.getBlockSize());
									ref.setIgnoreDirty(true);
									FileVersion refver = indexFile
											.readVersion(key,
													meter.location.offset);
									ref.open(indexFile, refver);
						
									ChainNode refrec = new ChainNode();
									BlockData refix = new BlockData();
									try {
										/*
										 * Read the referenced index entry
										 */
										ref.readBlock(meter.location,
												refrec,refix);
									}
									catch( CorruptBlockException e ) {
									}							
									if( index.matches(refix) ) {
										isValid = true;
									}
								}
								catch (FileLayerException e) {
								}
								if (isValid) {
									if (log.isDebugEnabled()) {
										log
												.debug(strings[40]
														+ i
														+ strings[42]);
									}
									if( meter.isResolved() ) {
										continue;
									}
									if (log.isDebugEnabled()) {
										log
												.debug(strings[40]
														+ i
														+ strings[35]);
									}
									meter.resolve();
									/*
									 * Store the resolved entry
									 */
									record.store(index, meter);
								} else {
									if (log.isDebugEnabled()) {
										log.debug(strings[40]
											+ i + strings[38]);
									}
									/*
									 * Mark the index entry unused
									 */
									record.insert(index, null, record.nextFreeSlot());
								}

							}
						}
						record.save();
					}
					tree.add(record);
					if( loop ) {
						break;
					}
				}
				dfile.markRollback();
				if (loop) {
					break;
				}
			}
		} catch (InvalidArgumentException e) {
		} catch (DirtyException e ) {
			assert(false);
			log.fatal(strings[39]);
		}
	}
	
}
