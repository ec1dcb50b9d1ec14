/*
 * Keeps a reference-counted cache of open BlockIndexFile objects for one partition file layer,
 * keyed by incremental ID. Callers get a file through writeBlock, which creates it with data, or
 * open, which loads a finished incremental. Each one must be handed back through release, and the
 * count in modCount decides when the file is closed and dropped. All map access is serialized on
 * openLayers, and closeAll sets a shutdown flag so any later acquire fails before it closes
 * whatever is still open.
 */
package com.dalralin.backup.server.filelayer.bitvector;

import common.lib.util.concurrent.sync.flags.SyncBoolean;

import com.dalralin.backup.server.ServerSettings;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.UtilException;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class IncrementalLayerCache
{
	private static Logger log = Logger.getLogger(IncrementalLayerCache.class.getName());
	/**
	 * Set only by closeAll; once true, acquire refuses every request.
	 */
	private SyncBoolean shutdown = new SyncBoolean(false);
	private com.dalralin.backup.server.filelayer.partition.PartitionFileLayer fileLayer;
	/**
	 * Maps incremental ID to its BlockIndexFile and also serves as the lock for every count
	 * change.
	 */
	private HashMap openLayers;
	private static final String[] MESSAGES;

	static{
		// The message table is built once at class load by running decode over each entry.
		String[] encoded = new String[]{ "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		MESSAGES = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++){
			MESSAGES[i] = decode(encoded[i]);
		}
	}

	//each character is xor'ed with a key that repeats every five positions
	private static String decode(String encoded){
		char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int key;
			switch(i % 5){
				case 0:
					key = 79;
					break;
				case 1:
					key = 40;
					break;
				case 2:
					key = 54;
					break;
				case 3:
					key = 72;
					break;
				default:
					key = 55;
					break;
			}
			// XOR is its own inverse, so applying the same key sequence twice gives back the
			// input.
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning returns the pooled canonical instance of the resulting text.
		return new String(chars).intern();
	}
	
	public IncrementalLayerCache(com.dalralin.backup.server.filelayer.partition.PartitionFileLayer fileLayer){
		if(ServerSettings.isAccessCheckEnabled()){
			// Frame 0 is getStackTrace and frame 1 is this constructor, so frame 2 is the direct
			// caller, which must be PartitionFileLayer.
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			if(!ste[2].getClassName().equals(com.dalralin.backup.server.filelayer.partition.PartitionFileLayer.class.getName())){
				throw new IllegalAccessError(MESSAGES[0] + ste[2].getClassName());
			}
		}
		this.fileLayer = fileLayer;
		this.openLayers = new HashMap();
	}
	public BlockIndexFile writeBlock(Incremental incremental, long writeBlockPosition, byte[] data,int blockTransferId, com.dalralin.backup.server.filelayer.quota.QuotaTracker quotaTracker) throws FileLayerException, DirtyException, UtilException{
		BlockIndexFile layerFile = null;

		synchronized(openLayers){
			// Passing false skips loading, since createWithData fills the file from the supplied
			// block instead of reading it.
			layerFile = acquire(incremental, false);
			boolean success = false;
			try{
				layerFile.createWithData(com.dalralin.backup.server.filelayer.partition.PartitionFileLayer.getIncrementalFile(incremental, incremental.getHost()), incremental.getSet().getSetID(), writeBlockPosition, data,blockTransferId, quotaTracker);
				success = true;
			}finally{
				// On failure the count taken by acquire is given back; on success the caller holds
				// that reference and must call release itself.
				if(!success){
					try {
						release(layerFile);
					} catch (FileLayerException e) {
						log.error(MESSAGES[4] + fileLayer.getKey() + MESSAGES[1] + incremental.getIncrementalID() + "", e);
					}
				}
			}
		}

		
		if(log.isDebugEnabled()){
			log.warn(MESSAGES[3] + fileLayer.getKey() + MESSAGES[1] + incremental.getIncrementalID() + "");
		}
		
		return layerFile;
	}
	public BlockIndexFile open(Incremental incremental) throws FileLayerException, DirtyException{
		return acquire(incremental, true);
	}
	//optionally load the file aswell, if that is needed.
	private BlockIndexFile acquire(Incremental incremental, boolean loadIfNeeded) throws FileLayerException, DirtyException{
		if(shutdown.get()){
			throw new FileLayerException(MESSAGES[6] + fileLayer.getKey() + MESSAGES[8]);
		}
		BlockIndexFile layerFile = null;
		
		// The key built from host, set and partition must match this layer's key, or verifyOwner
		// throws before the map is touched.
		com.dalralin.backup.server.filelayer.partition.DiskSafeIdentity layerKey = createLayerKey(incremental);
		verifyOwner(layerKey);
		
		synchronized(openLayers){
			//Check for any LayerFiles that are open
			layerFile = (BlockIndexFile)openLayers.get(incremental.getIncrementalID());
			if(layerFile == null){
				layerFile = new BlockIndexFile(fileLayer.getKey(), incremental.getIncrementalID());
			}
			if(loadIfNeeded && !layerFile.isLoaded()){
				// Only a finished incremental may be read from disk; one still being written must
				// go through writeBlock.
				if(!incremental.isIncrementalFinished() ){
					throw new FileLayerException(MESSAGES[7] + fileLayer.getKey() + MESSAGES[1] + incremental.getIncrementalID() + "");
				}
				boolean success = false;

				try {
					layerFile.loadFile(com.dalralin.backup.server.filelayer.partition.PartitionFileLayer.getIncrementalFile(incremental, incremental.getHost()));
					success = true;
				}finally{
					if(!success){
						try {
							layerFile.closeFile();
						} catch (FileLayerException e) {
							log.error(MESSAGES[4] + fileLayer.getKey() + MESSAGES[1] + incremental.getIncrementalID() + "", e);
						}
					}
				}
			}

			// Re-putting an existing entry is harmless, and the count rises once per acquire: two
			// opens give 2, and the first release leaves 1 with the file still open.
			openLayers.put(incremental.getIncrementalID(), layerFile);
			layerFile.modCount.incrementAndGet();
			if(log.isDebugEnabled()){
				log.warn(MESSAGES[5] + fileLayer.getKey() + MESSAGES[1] + incremental.getIncrementalID() + "");
			}
		}
		return layerFile;
	}
	public void release(BlockIndexFile layerFile) throws FileLayerException{
		release(layerFile, false);
	}
	public void release(BlockIndexFile layerFile, boolean force) throws FileLayerException{
		verifyOwner( layerFile.getOwner() );
		
		synchronized( openLayers ){
			layerFile.modCount.decrementAndGet();
			// With force the file is closed and removed even while other holders still count on
			// it.
			if(force || layerFile.modCount.get() == 0){
				openLayers.remove(layerFile.getPosition());
				layerFile.closeFile();
			}
			if(log.isDebugEnabled()){
				log.warn(MESSAGES[9] + fileLayer.getKey() + MESSAGES[1] + layerFile.getPosition() + "");
			}
		}
	}
	public void verifyOwner(com.dalralin.backup.server.filelayer.partition.DiskSafeIdentity layerKey) throws FileLayerException{
		if(!fileLayer.getKey().equals(layerKey)){
			throw new FileLayerException(MESSAGES[11] + fileLayer.getKey() + MESSAGES[10] + layerKey);
		}
	}
	public static com.dalralin.backup.server.filelayer.partition.DiskSafeIdentity createLayerKey(Incremental incremental) throws FileLayerException{
		if(incremental == null){
			throw new FileLayerException(MESSAGES[12]);
		}
		// This check makes the cast to Partition below hold.
		if(!incremental.getDevice().isPartition()){
			throw new FileLayerException(MESSAGES[13]);
		}
		return new com.dalralin.backup.server.filelayer.partition.DiskSafeIdentity(incremental.getHost(), incremental.getSet(), (Partition)incremental.getDevice());
	}
	public void closeAll(){
		if(ServerSettings.isAccessCheckEnabled()){
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			if(!ste[2].getClassName().equals(com.dalralin.backup.server.filelayer.partition.PartitionFileLayer.class.getName())){
				throw new IllegalAccessError(MESSAGES[0] + ste[2].getClassName());
			}
		}
		// The flag is set before taking the lock, so new acquire calls fail at once instead of
		// adding to a map that is being closed.
		shutdown.set(true);
		synchronized( openLayers ){
			for( Iterator iter = openLayers.values().iterator(); iter.hasNext() ;){
				BlockIndexFile layerFile = (BlockIndexFile)iter.next();
				try{
					layerFile.closeFile();
				}catch(Throwable e){
					log.error(MESSAGES[2] + fileLayer.getKey() + MESSAGES[1] + layerFile.getPosition() + "", e);
				}

			}
		}
	}
}
