/*
 * Serves a worker node's side of cluster requests by doing each one locally. Task requests go to
 * the TaskScheduler singleton. Tree, grid and document requests go to a builder or loader made
 * fresh for that call. Disk, path and test-file checks go to the native disk helpers or
 * java.io.File. Apart from the scheduler singleton and a static logger, nothing is shared between
 * calls. Most checked failures are rethrown as ServerException with a prefix taken from MESSAGES.
 * Missing volumes and missing storage records instead yield a false result.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.cron.TaskScheduler;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.EncryptionSetInitializer;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.part.MbrPartitionParser;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsInode;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.web.browser.util.BrowserTreeBuilder;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.browser.util.CheckedPathCollector;
import com.dalralin.backup.server.web.browser.util.FileGridBuilder;
import com.dalralin.backup.server.web.browser.util.IncrementalFileSystemSession;
import com.dalralin.backup.server.web.browser.util.OptionSet;
import com.dalralin.backup.server.web.tree.BackupTreeBuilder;
import com.dalralin.backup.server.web.tree.DbDocumentLoader;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeyUtil;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.Tree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Has no instance fields, so every method works only from its arguments and the singletons it
 * calls.
 */
public class WorkerServerClientImpl extends ClusterNodeClientImpl implements WorkerServerClient {
	private static Logger logger = Logger.getLogger(WorkerServerClientImpl.class.getName());
	/**
	 * Holds log and exception prefixes, picked by index; each index used below is within the
	 * array's eighteen entries.
	 */
	private static final String[] MESSAGES = {
		"", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", ""
	};

	@Override
	public double getLoad(int queueId) throws ServerException {
		return TaskScheduler.getInstance().getQueueLoad(queueId);
	}

	@Override
	public boolean runNewTask(int queue, Task task, TaskRun taskRun,
			String passphrase, boolean cleanup) throws ServerException {
		// Only set-bound tasks take a passphrase; for any other task type the passphrase argument
		// is ignored.
		if(task instanceof TaskForSet) {
			((TaskForSet)task).setPassphrase(passphrase);
		}
		// The run record and cleanup flag are set before handing the task over, so the scheduler
		// sees them when it tries to start it; the result is whatever tryStartTask reports.
		task.setTaskRun(taskRun);
		task.setRunCleanup(cleanup);
		return TaskScheduler.getInstance().tryStartTask(task);
	}

	@Override
	public Task cancelTask(long taskId, int userId,
			String taskClassStr, String setId, boolean sushotOnly)
			throws ServerException {
		return TaskScheduler.getInstance().cancelTask2(taskId, userId, taskClassStr, setId, sushotOnly);
	}

	@Override
	public Tree getRootDBTree(User user, Host host, boolean expandChildren)
			throws ServerException {
		// Each request builds a new builder from the user and host, so no tree state carries over
		// from one call to the next.
		BackupTreeBuilder builder = new BackupTreeBuilder(user, host);
		
		Tree tree = builder.buildInstanceTree(expandChildren);
		
		return tree;
	}

	@Override
	public Tree getRootTree(User user, Host host, boolean expandChildren,
			String clusterTaskId) throws ServerException {
		// The cluster task id goes into the builder along with the user and host; the same pattern
		// is used by every BrowserTreeBuilder and FileGridBuilder call below.
		BrowserTreeBuilder builder = new BrowserTreeBuilder(user, host, clusterTaskId);
		
		Tree tree = builder.buildTree(expandChildren);
		
		return tree;
	}

	@Override
	public Tree getRootTree(User user, Host host, OptionSet option,
			String clusterTaskId) throws ServerException {
		BrowserTreeBuilder builder = new BrowserTreeBuilder(user, host, clusterTaskId);
		
		Tree tree = builder.buildTree(option);
		
		return tree;
	}

	@Override
	public Tree getLeafDBTree(User user, Host host, Document doc,
			String id, int typeInt) throws ServerException {
		BackupTreeBuilder builder = new BackupTreeBuilder(user, host);
		
		Tree tree = builder.buildXmlTree(doc, id, typeInt);
		
		return tree;
	}

	@Override
	public Tree getSetLeafTree(User user, Host host, String id)
			throws ServerException {
		BackupTreeBuilder treeBuilder = new BackupTreeBuilder(user, host);
		Tree t = treeBuilder.buildSetTree(id);
		return t;
	}

	@Override
	public Tree getIncrementalLeafTree(User user, Host host, String id)
			throws ServerException {
		BackupTreeBuilder treeBuilder = new BackupTreeBuilder(user, host);
		
		Tree t = treeBuilder.buildIncrementalTree(id);
		
		return t;
	}

	
	@Override
	public Document loadDocument(User user, Host host, String id)
			throws ServerException {
		DbDocumentLoader documentLoader = new DbDocumentLoader(user, host);
		return documentLoader.load(id);
	}

	@Override
	public Document loadDocument(User user, Host host, String id,
			long chunkStart, long chunkSize) throws ServerException {
		DbDocumentLoader documentLoader = new DbDocumentLoader(user, host);
		return documentLoader.load(id,chunkStart, chunkSize);
	}

	@Override
	public Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice baseDevice,
			String path, int currentPage, boolean cumulative, String clusterTaskId)
			throws ServerException {
		// The host is taken from the set rather than passed separately, so the set must already be
		// linked to its host.
		BrowserTreeBuilder builder = new BrowserTreeBuilder(user, set.getHost(), clusterTaskId);
		Tree t = builder.buildTree(set, baseDevice, path, currentPage, cumulative);
		return t;
	}

	@Override
	public Tree getLeafTreeForBaseDevice(User user, Set set,
			BaseDevice baseDevice, String path, OptionSet option,
			String clusterTaskId) throws ServerException {
		BrowserTreeBuilder builder = new BrowserTreeBuilder(user, set.getHost(), clusterTaskId);
		Tree t = builder.buildTree(set, baseDevice, path, option);
		return t;
	}

	@Override
	public Tree getLeafTree(User user, Incremental incremental, String path,
			int currentPage, String clusterTaskId) throws ServerException {
		BrowserTreeBuilder builder = new BrowserTreeBuilder(user, incremental.getHost(), clusterTaskId);
		// The incremental's device is cast to Partition, so an incremental whose device is any
		// other kind fails here with a ClassCastException.
		Tree t = builder.buildTree(incremental.getSet(), (Partition)incremental.getDevice(), incremental, path, currentPage);
		return t;
	}
	
	@Override
	public Tree getLeafTree(User user, Incremental incremental, String path,
			OptionSet option, String clusterTaskId) throws ServerException {
		BrowserTreeBuilder builder = new BrowserTreeBuilder(user, incremental.getHost(), clusterTaskId);
		Tree t = builder.buildTree(incremental.getSet(), (Partition)incremental.getDevice(), incremental, path, option);
		return t;
	}

	@Override
	public Grid getGrid(User user, Incremental incremental, String parentId,
			int page, String sortCol, CheckedFileList fileList, String clusterTaskId) throws ServerException {
		FileGridBuilder builder = new FileGridBuilder(user, incremental.getHost(), clusterTaskId);
		// Uses the same Partition cast as the leaf-tree calls; paging, sorting and the checked
		// file list are passed unchanged to the grid builder.
		Grid g = builder.buildGrid(incremental.getSet(), (Partition)incremental.getDevice(), incremental, parentId, page, sortCol, fileList);
		return g;
	}


	@Override
	public Long getUsedDiskSizeFromPartitionTable(User user, Host host,
			Disk disk, Long diskByteSize, Long diskByteUsageSize)
			throws ServerException {
		return MbrPartitionParser.getUsedDiskBytes(host, disk, diskByteSize, diskByteUsageSize);
	}

	@Override
	public CheckedFileListPaths getCheckedFileListPaths(Host host, Set set,
			Partition partition, Incremental incremental, String parentId,
			CheckedFileList fileList) throws ServerException {
		// A new collector is built per call and its paths are returned directly.
		CheckedFileListPaths paths = new CheckedPathCollector(host, set, partition, incremental, parentId, fileList).getPaths();
		return paths;
	}

	@Override
	public Collection getNativeDiskInfoForAllDiskVolumes() throws ServerException, NativeException {
		return  DiskUtil.getNativeDiskInfoForAllDiskVolumes();
	}

	@Override
	public NativeDiskInfo getNativeDiskInfo(String volumeId)
			throws ServerException, NativeException, VolumeNotFoundException {
		return DiskUtil.getNativeDiskInfo(volumeId);
	}

	@Override
	public boolean isNativeDiskAccessible(String volumeId)
			throws ServerException {
        // Returns false instead of throwing when the volume cannot be opened, so callers only ever
        // get a yes or no answer.
        boolean val = false;
        try {
                val = NativeDisk.getVolume(volumeId).isValidType();
        } catch (NativeException e) {
                val = false;
                // Native failures are logged with the stack trace, while an unknown volume logs
                // only its id.
                logger.error(MESSAGES[0] + volumeId + MESSAGES[2] + e.getMessage(), e);
        } catch (VolumeNotFoundException e) {
                val = false;
                logger.error(MESSAGES[1] + volumeId);
        }
        return val;
	}
	
	
	@Override
	public boolean pathExists(String path) throws ServerException {
		File file = new File(path);
		return file.exists();
	}

	@Override
	public boolean pathIsAbsolute(String path) throws ServerException {
		File file = new File(path);
		return file.isAbsolute();
	}

	@Override
	public boolean pathIsDirectory(String path) throws ServerException {
		File file = new File(path);
		return file.isDirectory();
	}
	
	@Override
	public boolean createPath(String path) throws ServerException {
		boolean result = false;
		File f = new File(path);
		try {
			// mkdirs returns false when the directory already exists as well as when creation
			// fails, so an existing path also ends in a ServerException here.
			result = f.mkdirs();
			if(!result) {
				throw new ServerException(MESSAGES[10]);
			}
			
			if(logger.isDebugEnabled()) {
				// Reached only after a successful mkdirs, so the logged result is always true.
				logger.debug(MESSAGES[12] + result + MESSAGES[11] + f.getAbsolutePath());	
			}
			return result;
		} catch(SecurityException e) {
			// A SecurityException from the file system is turned into a ServerException that
			// carries its message.
			throw new ServerException(MESSAGES[13] + e.getMessage());
		}
	}

	@Override
	public String getAbsolutePath(String path) throws ServerException {
		File f = new File(path);
		return f.getAbsolutePath();
	}

	@Override
	public long queueTask(TaskRun taskRun, Host host, Task task, ScheduledTask scheduledTask, boolean cleanup, String passphrase, boolean rangeSet) {
		if(task instanceof TaskForSet) {
			((TaskForSet)task).setPassphrase(passphrase);
		}
		
		task.setTaskRun(taskRun);
		// runCleanup is set from rangeSet, while the cleanup argument is passed separately to
		// runLocally.
		task.setRunCleanup(rangeSet);
		// The id returned by the scheduler for the locally run task is passed straight back to the
		// caller.
		long taskId = TaskScheduler.getInstance().runLocally(taskRun, host, task, scheduledTask, cleanup);
		
		return taskId;
	}
	
	@Override
	public boolean isDuplicateTask(TaskRun taskRun, Task task, ScheduledTask scheduledTask) throws ServerException, OMException {
		// The run record is attached before the duplicate check, using the same host that taskRun
		// supplies.
		task.setTaskRun(taskRun);
		return TaskScheduler.getInstance().isDuplicate(taskRun.getHost(), task, scheduledTask);
	}

	@Override
	public int startCrontab() throws ServerException {
		try {
			// Any exception thrown while starting the scheduler, checked or not, is wrapped in a
			// ServerException; on success the method returns 0.
			TaskScheduler.getInstance().start();
			return 0;
		} catch(Exception e) {
			throw new ServerException(e);
		}
	}

	@Override
	public int shutdownCrontab() throws ServerException {
		TaskScheduler.getInstance().shutdown();
		return 0;
	}

	@Override
	public boolean isInRunningTasks(long taskId) throws ServerException {
		return TaskScheduler.getInstance().isTaskRunning(taskId);
	}
	
	@Override
	public long getInodeNumberForPath(String filePath, Incremental incremental) throws ServerException
	{
		IncrementalFileSystemSession session = null;
		try
		{
			// A session is opened over the incremental's file system just for this lookup.
			session = new IncrementalFileSystemSession(incremental, null);
			session.open();
			FsInode fsInode = session.getFileSystem().getNodeByPath(filePath);
			// A path with no node gives -999 rather than an exception, so callers must test for
			// that value.
			return fsInode != null ? fsInode.getInodeNumber() : -999;
		}
		catch (FsException e1)
		{
			throw new ServerException(MESSAGES[3], e1);
		}
		catch (IOException e1)
		{
			throw new ServerException(MESSAGES[3], e1);
		}
		finally
		{
			// The session is closed on every exit path, including the -999 return and both wrapped
			// exceptions, but only if its constructor succeeded.
			if (session != null)
				session.close();
		}

	}
	@Override
	public int changeEncryptionPassphrase(String oldPassphrase, String newPassphrase, Set set) throws ServerException
	{
		try
		{
			// Derives the set's key pair from the old passphrase and rewraps only the private key
			// under the new one; a wrong old passphrase surfaces as one of the caught exceptions.
			byte[] cryptedKeyPair = CryptoKeyUtil.wrapKey(EncryptionSetInitializer.deriveKeys(set, oldPassphrase.toCharArray()).getPrivate(), newPassphrase.toCharArray());
			EncryptionSetInitializer encryptionSetInitializer = new EncryptionSetInitializer(set);
			// The wrapped key must be set before complete() is called, since complete() is the
			// last step on the new initializer for this set.
			encryptionSetInitializer.setKey(cryptedKeyPair);
			encryptionSetInitializer.complete();
			return 0;
		}
		catch (CryptoException e)
		{
			throw new ServerException(MESSAGES[16] + e.getMessage(), e);
		}
		catch (FileLayerException e) {
			throw new ServerException(MESSAGES[16] + e.getMessage(), e);
		} catch (IOException e) {
			throw new ServerException(MESSAGES[16] + e.getMessage(), e);
		}
	}

	@Override
	public boolean writeTestFile(String path, String value) throws ServerException {
		try {
			File file = new File(path);
			// The second argument false makes the writer replace any existing content rather than
			// append.
			FileWriter test = new FileWriter(file , false);
			test.write(value);
			test.close();
		}catch(IOException e) {
			throw new ServerException(MESSAGES[17] + e.getMessage(), e);
		}
		
		// Returns true on success; any IOException is rethrown as a ServerException, so a false
		// result never occurs.
		return true;
	}

	@Override
	public boolean checkTestFile(String path, String value) throws ServerException {
		File test = null;
		try {
			test = new File(path);
			// An unreadable file skips the comparison and throws the unreadable-path error
			// instead.
			boolean canRead = test.canRead();
			if(canRead){
				FileInputStream fis = new FileInputStream(test);
				InputStreamReader isr = new InputStreamReader( fis );
				BufferedReader br = new BufferedReader( isr );
				// Only the first line is compared, so the test value is expected to contain no
				// line break.
				String valueFromFile = br.readLine();
				br.close();
				
				if(logger.isDebugEnabled()) {
					logger.debug(MESSAGES[5] + value );
					logger.debug(MESSAGES[8] + valueFromFile);
				}
				
				if(!valueFromFile.equals(value)) {
					throw new ServerException(MESSAGES[7]);
				}
				
    			return true;
			}else {
				throw new ServerException(MESSAGES[6] + path + MESSAGES[9]);
			}
		}catch(IOException e){
			throw new ServerException(MESSAGES[4] + e.getMessage(), e);
		}catch(ServerException e) {
			throw new ServerException(MESSAGES[4] + e.getMessage(), e);
		}
	}

	@Override
	public boolean deleteTestFile(String path) throws ServerException {
		try {
			File test = new File(path);
			// The boolean result of delete() is not checked, so true is returned even when nothing
			// was removed; only a SecurityException leads to an error.
			test.delete();
			return true;
		}catch(SecurityException e){
			throw new ServerException( MESSAGES[14] + e.getMessage(), e );
		}
	}
	
	// Check to see if you can find your old files on the new path, if this is a new disk
	@Override
	public boolean canFindFilesOnNewPath(StorageDisk storageDisk, String newPath) throws ServerException
	{
		// Starts true, so a disk with no data files and no sets counts as found.
		boolean rc = true;
		
		// First check to see if all the data files can be found from the old system
		try {
			// Each data file stored on the disk gets the new path set on its disk object, and its
			// file is looked up there.
			for (OMDataFile df : (Collection<OMDataFile>) PeerClientFactory.getPeerClientFactory().getOmDataFilePeerClient().doGetByDisk(storageDisk, 0, 1)) {
				// Change the path to the new value
				df.getDisk().setPath(newPath);
				// If it is found, rc will be true
				rc = rc && PartitionFileLayer.getDataFilePath(df, false).exists();
				// Stops at the first data file that is missing; rc stays false from then on.
				if (rc == false)
					break;
			}

		} catch (OMException e) {
			throw new ServerException(MESSAGES[15], e);
		} catch (OMNotFoundException e) {}
		
		try {
			// This loop runs even when a data file was already missing; because of the &=, a false
			// rc stays false.
			for (Set set : (Collection<Set>) PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByDisk(storageDisk, 0, 1)) {
				// Change the path to the new value
				set.getStorageDisk().setPath(newPath);
				// If it is found, rc will be true
				rc &= PartitionFileLayer.getSetDirectory(set.getHost(), set, set.getStorageDisk(), false).exists();
			}

		} catch (OMException e) {
			throw new ServerException(MESSAGES[15], e);
		} catch (OMNotFoundException e) {}
		
		return rc;
	}

	@Override
	public String echoTest(String message) throws ServerException {
		// Returns the message unchanged, so a caller can confirm that a round trip reached this
		// worker.
		return message;
	}
}
