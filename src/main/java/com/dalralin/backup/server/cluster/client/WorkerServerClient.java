/*
 * Calls the control server makes to a worker server, reached through
 * ClusterNode.getWorkerServerClient, as ClusterNodeTaskStarter shows. They fall into groups:
 * queueing, running and cancelling tasks; starting and stopping the worker's crontab; building
 * browse trees, grids and loaded documents for a user; native disk and path checks; and test files
 * and passphrase changes. Every method declares ServerException, and each call is a separate
 * remote round trip.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.browser.util.OptionSet;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.Tree;

import java.util.Collection;

import org.w3c.dom.Document;

/** The services of a worker server that the control server calls. */
public interface WorkerServerClient {
	/** Answers the message back: a check that the worker server can be reached. */
	String echoTest(String message) throws ServerException;

	double getLoad(int queueId) throws ServerException;

	/**
	 * runNewTask returns a boolean, while queueTask returns a long and also takes the host, the
	 * scheduled task and the noLocking choice.
	 */
	boolean runNewTask(int queue, Task task, TaskRun taskRun, String passphrase, boolean cleanup)
			throws ServerException;

	long queueTask(TaskRun taskRun, Host host, Task task, ScheduledTask scheduledTask, boolean noLocking,
			String passphrase, boolean runCleanup) throws ServerException;

	boolean isDuplicateTask(TaskRun taskRun, Task task, ScheduledTask scheduledTask)
			throws ServerException, OMException;

	/**
	 * cancelTask finds the run by taskRunID and returns the Task; isInRunningTasks looks up a run
	 * by the same id.
	 */
	Task cancelTask(long taskRunID, int taskType, String taskName, String reason, boolean killTasks)
			throws ServerException;

	boolean isInRunningTasks(long taskRunID) throws ServerException;

	/**
	 * ClusterNodeTaskStarter calls startCrontab from a starter thread and shutdownCrontab from a
	 * waiting one; it logs any exception and ignores the int result.
	 */
	int startCrontab() throws ServerException;

	int shutdownCrontab() throws ServerException;

	/**
	 * The tree methods mostly come in pairs: one form takes a page number or flag, the other takes
	 * an OptionSet, and most forms also carry a clusterTaskId string.
	 */
	Tree getRootDBTree(User user, Host host, boolean expandChildren) throws ServerException;

	Tree getRootTree(User user, Host host, boolean expandChildren, String clusterTaskId) throws ServerException;

	Tree getRootTree(User user, Host host, OptionSet option, String clusterTaskId) throws ServerException;

	Tree getLeafDBTree(User user, Host host, Document doc, String id, int typeInt) throws ServerException;

	Tree getSetLeafTree(User user, Host host, String id) throws ServerException;

	Tree getIncrementalLeafTree(User user, Host host, String id) throws ServerException;

	Document loadDocument(User user, Host host, String id) throws ServerException;

	Document loadDocument(User user, Host host, String id, long chunkStart, long chunkSize) throws ServerException;

	Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice baseDevice, String path, int currentPage,
			boolean cumulative, String clusterTaskId) throws ServerException;

	Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice baseDevice, String path, OptionSet option,
			String clusterTaskId) throws ServerException;

	Tree getLeafTree(User user, Incremental incremental, String path, int currentPage, String clusterTaskId)
			throws ServerException;

	Tree getLeafTree(User user, Incremental incremental, String path, OptionSet option, String clusterTaskId)
			throws ServerException;

	Grid getGrid(User user, Incremental incremental, String parentId, int page, String sortCol,
			CheckedFileList fileList, String clusterTaskId) throws ServerException;

	Long getUsedDiskSizeFromPartitionTable(User user, Host host, Disk disk, Long diskByteSize,
			Long diskByteUsageSize) throws ServerException;

	CheckedFileListPaths getCheckedFileListPaths(Host host, Set set, Partition partition, Incremental incremental,
			String parentId, CheckedFileList fileList) throws ServerException;

	/**
	 * Native calls can also throw NativeException, and getNativeDiskInfo can throw
	 * VolumeNotFoundException for the volume id; isNativeDiskAccessible reports through its
	 * boolean instead.
	 */
	Collection getNativeDiskInfoForAllDiskVolumes() throws ServerException, NativeException;

	NativeDiskInfo getNativeDiskInfo(String volumeId)
			throws ServerException, NativeException, VolumeNotFoundException;

	boolean isNativeDiskAccessible(String volumeId) throws ServerException;

	/**
	 * Each path method is its own remote call, so a sequence such as pathExists and then
	 * createPath is not atomic on the worker.
	 */
	boolean pathExists(String path) throws ServerException;

	boolean pathIsAbsolute(String path) throws ServerException;

	boolean pathIsDirectory(String path) throws ServerException;

	boolean createPath(String path) throws ServerException;

	String getAbsolutePath(String path) throws ServerException;

	long getInodeNumberForPath(String filePath, Incremental incremental) throws ServerException;

	int changeEncryptionPassphrase(String oldPassphrase, String newPassphrase, Set set) throws ServerException;

	/**
	 * writeTestFile, checkTestFile and deleteTestFile take the same path, the first two also a
	 * value, and each returns a boolean.
	 */
	boolean writeTestFile(String path, String value) throws ServerException;

	boolean checkTestFile(String path, String value) throws ServerException;

	boolean deleteTestFile(String path) throws ServerException;

	boolean canFindFilesOnNewPath(StorageDisk storageDisk, String newPath) throws ServerException;
}
