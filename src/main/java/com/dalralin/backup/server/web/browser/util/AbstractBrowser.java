/*
 * Base for browsers that show the files of one backup incremental for a stored user, host and root
 * path. open picks one of two back ends by a system property: a block store reached through
 * BlockStoreManager, or an IncrementalFileSystemSession. Either way it leaves the result in
 * fileSystem for subclasses to read. close releases whichever back end open set up, so the
 * property must not change between the two calls. The static buildLink and parseLink convert
 * between file entries and BrowserLink strings.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.blockstore.BlockInfo;
import com.dalralin.backup.server.filelayer.blockstore.BlockKey;
import com.dalralin.backup.server.filelayer.blockstore.BlockStore2;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreException;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreManager;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.fs.BaseFileSystem;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.browser.Browser;
import com.dalralin.backup.server.web.browser.BrowserLink;
import com.dalralin.util.web.WebException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

public abstract class AbstractBrowser implements Browser {
	/**
	 * Assigned in the static block, after strings is filled.
	 */
	private static Logger log;
	
	
	/**
	 * Shared by all instances and built once in the static block. SimpleDateFormat keeps mutable
	 * state, so buildLink formats only while holding its lock.
	 */
	protected static DateFormat dateFormat;
	
	/**
	 * Set only on the path that does not use the block store, and stays null otherwise.
	 */
	protected IncrementalFileSystemSession fileSystemSession = null;
	
	/**
	 * Null until open succeeds; both branches of open assign it.
	 */
	protected FileSystem fileSystem = null;
	

	

	
	protected User user;
	protected Host host;
	protected String rootPath;
	

	

	
	/**
	 * Key given to openStore in open and handed back to release in close, so it must stay
	 * unchanged between them.
	 */
	BlockKey blockStoreSession;
	BlockStore2 blockStore;
	/**
	 * Incremental view opened from blockStore; close refreshes it before the store is released.
	 */
	private BlockInfo incrementalStore;
	
	

	/**
	 * Four values built in the static block: index 0 is the property name checked by open and
	 * close, 1 and 2 are the close and open error messages, and 3 is the date pattern.
	 */
	private static final String[] strings;
	static {
		strings = new String[4];
		{
            char[] tmp = "".toCharArray();
            // Each character is XORed with a key picked by its index mod 5; for example, index 7
            // gives 7 % 5 = 2, so key 112 is used.
            for (int i=0,len=tmp.length; i<len; i++){
                switch (i%5){
                case 0 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 113);
                    break;
                case 1 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 109);
                    break;
                case 2 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 112);
                    break;
                case 3 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 112);
                    break;
                default :
                    tmp[i] = (char)(((int)tmp[i]) ^ 78);
                }
            }
            strings[0] = new String(tmp).intern();
        }
		{
            char[] tmp = "".toCharArray();
            for (int i=0,len=tmp.length; i<len; i++){
                switch (i%5){
                case 0 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 113);
                    break;
                case 1 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 109);
                    break;
                case 2 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 112);
                    break;
                case 3 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 112);
                    break;
                default :
                    tmp[i] = (char)(((int)tmp[i]) ^ 78);
                }
            }
            strings[1] = new String(tmp).intern();
        }
		{
            char[] tmp = "".toCharArray();
            for (int i=0,len=tmp.length; i<len; i++){
                switch (i%5){
                case 0 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 113);
                    break;
                case 1 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 109);
                    break;
                case 2 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 112);
                    break;
                case 3 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 112);
                    break;
                default :
                    tmp[i] = (char)(((int)tmp[i]) ^ 78);
                }
            }
            strings[2] = new String(tmp).intern();
        }
		{
            char[] tmp = "".toCharArray();
            for (int i=0,len=tmp.length; i<len; i++){
                switch (i%5){
                case 0 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 113);
                    break;
                case 1 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 109);
                    break;
                case 2 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 112);
                    break;
                case 3 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 112);
                    break;
                default :
                    tmp[i] = (char)(((int)tmp[i]) ^ 78);
                }
            }
            strings[3] = new String(tmp).intern();
        }

		log = Logger.getLogger(AbstractBrowser.class.getName());

        //build the global dateformat
		dateFormat = new SimpleDateFormat(strings[3],
                Locale.getDefault());
	}

	/**
	 * Only stores the values; no back end exists until open is called.
	 */
	public AbstractBrowser(User user, Host host,String rootPath) {
		this.user = user;
		this.host = host;
		this.rootPath = rootPath;
		
	}

	/**
	 * build a web browser link
	 * @param file the file to build the link from
	 * @param set the set instance
	 * @param volume the volume instance
	 * @param incremental the incremental instance
	 * @return the browser link
	 */
	public static String buildLink(ListFile file, Set set,
			Partition volume, Incremental incremental) {
		// Passing a null path makes the link use the incremental's formatted creation time.
		return buildLink(file,set,volume,incremental,null);
	}
	
	public static String buildLink(ListFile file, Set set,
			Partition volume, Incremental incremental,String path) {

		// A caller-supplied path is used as given; only a null path is replaced.
		if (path == null)
			synchronized (dateFormat) {
				path = dateFormat.format(incremental
						.getTimeIncrementalCreated());
			}

		// The link carries the set ID, path, device path, incremental ID, file offset and inode
		// number, and parseLink reads such a string back.
		BrowserLink link = new BrowserLink();
		link.init(set.getSetID(), path, volume
				.getDevicePath(), incremental.getIncrementalID(), file
				.getFileOffset(), file.getInodeNumber());		
		return link.toLinkString();
	}

	public static BrowserLink parseLink(String link) throws WebException {
		return BrowserLink.parse(link);
	}
	
	/**
	 * Must follow open with the same property setting, or the wrong back end is released.
	 */
	protected void close() throws WebException {
		// the block store is used when the system property strings[0] is set
		if (System.getProperties().getProperty(strings[0]) != null) {
			try {
				// The finally releases the store even when refresh throws, and a refresh failure
				// still comes out as a WebException.
				try {
					// These null checks let close run after an open that failed partway.
					if (incrementalStore != null)
						incrementalStore.refresh();
				} finally {
					if (blockStore != null)
						BlockStoreManager.getInstance().release(blockStoreSession,
								blockStore);
				}
			} catch (BlockStoreException e) {
				throw new WebException(strings[1], e);
			}
		} else {
			if (fileSystemSession != null)
				fileSystemSession.close();
		}

	}
	
	/**
	 * Results land in fileSystem; a subclass should call close afterwards to release what this
	 * opens.
	 */
	protected void open(Set set, Incremental incremental) throws WebException {
		// the block store is used when the system property strings[0] is set
		if (System.getProperties().getProperty(strings[0]) != null) {
			try {
				// The device is cast to Partition, so an incremental whose device is of another
				// type fails here with a ClassCastException.
				blockStoreSession = new BlockKey(host, set,
						(Partition) incremental.getDevice());

				// Uses the set's own host here, while the key above uses this browser's host.
				blockStore = BlockStoreManager.getInstance().openStore(
						set.getHost(), set, set.getStorageDisk(),
						blockStoreSession);
				incrementalStore = blockStore.openIncrementalStore(incremental
						.getIncrementalID());
				fileSystem = BaseFileSystem.openFileSystem(incrementalStore);
			
			} catch (BlockStoreException e) {
				// Block-store and file-system failures map to the same message.
				throw new WebException(strings[2], e);
			} catch (FsException e) {
				throw new WebException(strings[2], e);
			}				
		} else {
			// start must run before getFileSystem, which reads the started session.
			fileSystemSession = new IncrementalFileSystemSession(incremental,rootPath);
			fileSystemSession.start();
			fileSystem = fileSystemSession.getFileSystem();
		}
	}
}
