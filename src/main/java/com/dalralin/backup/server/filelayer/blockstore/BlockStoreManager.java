/*
 * Keeps one shared block store for each BlockKey, together with a count of how many callers hold
 * it. getBlockStore and createBlockStore return the store already held, or open or create its
 * SQLite file, and add one to the count. Each get or create must be matched by one
 * releaseBlockStore, and the last release closes the store's connection. All map access happens
 * inside synchronized methods of the single instance.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one shared block store per disk safe (a SQLite file in the set's directory) and counts its users;
 * the last release closes it.
 */
public class BlockStoreManager {
	private static final BlockStoreManager instance = new BlockStoreManager();

	/**
	 * Both maps use the same BlockKey keys and are always changed together, in use and
	 * releaseBlockStore.
	 */
	private final Map stores = new HashMap();
	private final Map users = new HashMap();

	public static BlockStoreManager getInstance() {
		return instance;
	}

	/** Opens the existing store of the safe. */
	public synchronized BlockStore2 getBlockStore(Host host, Set set, StorageDisk disk, BlockKey key)
			throws BlockStoreException {
		BlockStore store = (BlockStore) stores.get(key);
		// Opens the file only when no caller holds the store yet. The context starts with a block
		// size of 0. If opening throws, neither map changes and no count is taken.
		if (store == null) {
			store = SqliteFileBlockStore.open(storeFile(host, set, disk, key), new StoreContext(0));
		}
		return use(key, store);
	}

	/**
	 * Takes no lock itself; it passes to the synchronized getBlockStore.
	 */
	public BlockStore2 openStore(Host host, Set set, StorageDisk disk, BlockKey key) throws BlockStoreException {
		return getBlockStore(host, set, disk, key);
	}

	/** Creates the store of the safe, for its first (seed) backup. */
	public synchronized BlockStore2 createBlockStore(Host host, Set set, StorageDisk disk, BlockKey key,
			int numberCachePages, SqliteJDBCBlockStore.VacuumMode vacuumMode, EncryptionType encryptionType,
			int blockSize) throws BlockStoreException {
		BlockStore store = (BlockStore) stores.get(key);
		// When the store is already held, that store is returned, and the cache-page, vacuum,
		// encryption and block-size arguments have no effect.
		if (store == null) {
			store = SqliteFileBlockStore.create(storeFile(host, set, disk, key), numberCachePages, vacuumMode,
					set.getSetID(), "1", (int) set.getSetID(), encryptionType, new StoreContext(blockSize));
		}
		return use(key, store);
	}

	public synchronized void releaseBlockStore(BlockKey key, BlockStore2 store) throws BlockStoreException {
		Integer count = (Integer) users.get(key);
		// Rejects a key that holds no count, and a store object other than the one held for the
		// key, without changing either map.
		if (count == null || stores.get(key) != store) {
			throw new BlockStoreException("The block store " + key + " was not handed out");
		}
		// Example: two getBlockStore calls leave a count of 2. The first release lowers it to 1
		// and returns; the second removes both entries and closes the connection.
		if (count.intValue() > 1) {
			users.put(key, Integer.valueOf(count.intValue() - 1));
			return;
		}
		// Removes the entries before closing, so if closeConnection throws, the store is already
		// forgotten and the next get opens a new one.
		users.remove(key);
		stores.remove(key);
		((BlockStore) store).closeConnection();
	}

	public void release(BlockKey key, BlockStore2 store) throws BlockStoreException {
		releaseBlockStore(key, store);
	}

	private BlockStore2 use(BlockKey key, BlockStore store) {
		stores.put(key, store);
		Integer count = (Integer) users.get(key);
		users.put(key, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
		return store;
	}

	/**
	 * Builds the path from the set's directory, which is created when missing, and the device's
	 * storage name followed by ".db". A directory failure is rethrown as a BlockStoreException.
	 */
	private static File storeFile(Host host, Set set, StorageDisk disk, BlockKey key) throws BlockStoreException {
		try {
			return new File(PartitionFileLayer.getSetDirectory(host, set, disk, true),
					BaseDevice.getStorageDevName(key.getDevicePath()) + ".db");
		} catch (FileLayerException e) {
			throw new BlockStoreException("No directory for the block store " + key, e);
		}
	}
}
