/*
 * Backs up the files of one host for one set by splitting the requested paths across the host's
 * partitions and writing every reached file-system entry to an archive writer. doWork runs
 * preparePaths, which loads the host's partitions and assigns each include, exclude and extra path
 * to the partition whose mount point gives the longest match. It then runs loadIncrementals, which
 * picks an Incremental for each partition that received paths. Each partition is then opened as an
 * FsSession and its paths are walked recursively by backupPath. A path not found in one partition
 * is queued on another partition's list, where it is only handled if that partition has not yet
 * been backed up.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.fs.FileEntry;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FileContent.ContentStream;
import com.dalralin.backup.server.fs.FsEntryType;
import com.dalralin.backup.server.fs.FsInode;
import com.dalralin.backup.server.fs.FsSession;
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
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PartitionBackupWorker extends TaskWorker
{
  /**
   * Assigned at the end of the static initializer, after lookupStrings is filled.
   */
  private static Logger log;
  protected Host host;
  protected Set set;
  protected Incremental incremental;
  protected FileArchiveOutputStreamWrapper archiveWriter;
  /**
   * Unboxed in doWork and resolveIncremental, so it must be set before doWork runs; true picks
   * each partition's last finished incremental, false derives one from the incremental field.
   */
  protected Boolean lastFinishedMode;
  protected Boolean resumeFlag;
  /**
   * When non-null, this value is passed to every FsSession as its encryption password.
   */
  protected String basePath;
  /**
   * All three lists must be set through setPathLists before doWork, because preparePaths iterates
   * each of them without a null check.
   */
  protected List includePaths = null;
  protected List excludePaths = null;
  protected List extraPaths = null;
  /**
   * Maps each partition to the full paths to back up on it; backupPath can add to this while
   * partitions are being processed.
   */
  protected transient Map pathsByPartition = new HashMap();
  /**
   * Maps each partition with a non-empty mount point to the pieces of its cleaned mount point; the
   * piece count serves as the match length in findPartitionForPath and as the grouping key in
   * nextPartitionBatch.
   */
  protected transient Map splitMountPoints = new HashMap();
  /**
   * The transient maps and lists are recreated by the null checks in doWork, loadPartitions and
   * preparePaths when they are null.
   */
  protected transient java.util.Set processedPartitions = new HashSet();
  protected transient Map incrementalsByPartition = new HashMap();
  /**
   * Holds the normalized include paths plus the current recursion chain; backupPath only descends
   * into a directory whose full path is in this list.
   */
  protected transient List visitedPaths = new ArrayList();
  /**
   * Message texts addressed by index throughout the class, so their order must match every
   * lookupStrings[n] use.
   */
  private static final String[] lookupStrings;

  public PartitionBackupWorker(TaskSignal taskSignal, TaskRun taskRun, Host host, Set set, Incremental incremental)
  {
    this(taskSignal, taskRun, host, set, incremental, null);
  }

  public PartitionBackupWorker(TaskSignal taskSignal, TaskRun taskRun, Host host, Set set, Incremental incremental, FileArchiveOutputStreamWrapper archiveWriter)
  {
    super(taskSignal, taskRun);
    this.host = host;
    this.set = set;
    this.incremental = incremental;
    this.archiveWriter = archiveWriter;
  }

  /**
   * Leaves the task signal and run null, which checkInterrupted and logMessage both tolerate.
   */
  public PartitionBackupWorker(Host host, Set set, Incremental incremental, FileArchiveOutputStreamWrapper archiveWriter)
  {
    this(null, null, host, set, incremental, archiveWriter);
  }

  public Host getHost() {
    return this.host;
  }

  public void setHost(Host host) {
    this.host = host;
  }

  public String getBasePath() {
    return this.basePath;
  }

  public void setBasePath(String basePath) {
    this.basePath = basePath;
  }

  public Set getSet() {
    return this.set;
  }

  public void setSet(Set set) {
    this.set = set;
  }

  public Incremental getIncremental() {
    return this.incremental;
  }

  public void setIncremental(Incremental incremental) {
    this.incremental = incremental;
  }

  public Boolean getResumeFlag() {
    return this.resumeFlag;
  }

  public void setResumeFlag(Boolean resumeFlag) {
    this.resumeFlag = resumeFlag;
  }

  public List getIncludePaths()
  {
    return this.includePaths;
  }

  public List getExcludePaths()
  {
    return this.excludePaths;
  }

  public List getExtraPaths()
  {
    return this.extraPaths;
  }

  public Boolean getLastFinishedMode() {
    return this.lastFinishedMode;
  }

  public void setLastFinishedMode(Boolean lastFinishedMode) {
    this.lastFinishedMode = lastFinishedMode;
  }

  public void setArchiveWriter(FileArchiveOutputStreamWrapper archiveWriter) {
    this.archiveWriter = archiveWriter; }

  public void setPathLists(List includePaths, List excludePaths, List extraPaths) throws ServerException {
    this.includePaths = includePaths;
    this.excludePaths = excludePaths;
    this.extraPaths = extraPaths;
  }

  /**
   * Returns the newest creation time among the incrementals resolved by loadIncrementals, or null
   * when none were resolved. It fails if any path list is unset.
   */
  public Date getLatestCreated() throws ServerException {
    if ((this.includePaths == null) || (this.excludePaths == null) || (this.extraPaths == null)) {
      throw new ServerException(lookupStrings[10]);
    }

    Date latestDate = null;
    for (Iterator incrementalIt = this.incrementalsByPartition.values().iterator(); incrementalIt.hasNext(); ) { Incremental _incremental = (Incremental)incrementalIt.next();

      // Date.compareTo returns 1 only when the candidate is later. For example, with incrementals
      // created at t1 and t2 where t2 is later, the result is t2 whatever the map order.
      if ((latestDate == null) || (_incremental.getTimeIncrementalCreated().compareTo(latestDate) == 1)) {
        latestDate = _incremental.getTimeIncrementalCreated();
      }
    }
    return latestDate;
  }

  /**
   * Collects every partition in splitMountPoints that is not yet in processedPartitions, grouped
   * by mount-point piece count. The groups are concatenated in HashMap key order, so the first
   * call already returns all unprocessed partitions.
   */
  protected List nextPartitionBatch()
  {
    List batch = new ArrayList();
    Map<Integer, java.util.Set<Partition>> byPartitionSetSize = new HashMap();
    for (Iterator partitionIt = this.splitMountPoints.keySet().iterator(); partitionIt.hasNext(); ) { Partition partition = (Partition)partitionIt.next();

      if (this.processedPartitions.contains(partition)) {
        continue;
      }

      String[] parts = (String[])this.splitMountPoints.get(partition);
      int size = parts.length;

      if (byPartitionSetSize.get(Integer.valueOf(size)) == null) {
        byPartitionSetSize.put(Integer.valueOf(size), new HashSet());
      }
      ((java.util.Set)byPartitionSetSize.get(Integer.valueOf(size))).add(partition);
    }

    for (Iterator sizeIt = byPartitionSetSize.keySet().iterator(); sizeIt.hasNext(); ) { int size = ((Integer)sizeIt.next()).intValue();

      java.util.Set setBySize = (java.util.Set)byPartitionSetSize.get(Integer.valueOf(size));
      batch.addAll(setBySize);
    }

    return batch;
  }

  @Override
  public void doWork()
    throws ServerException, InterruptedException
  {
    // preparePaths must come first, because loadIncrementals only resolves incrementals for
    // partitions that preparePaths gave paths to.
    preparePaths();
    loadIncrementals();

    if (this.processedPartitions == null) {
      this.processedPartitions = new HashSet();
    }
    List trackBatch = nextPartitionBatch();

    if (this.lastFinishedMode.booleanValue())
      logMessage(lookupStrings[6]);
    // Every backed-up partition is added to processedPartitions, so the next batch holds only
    // partitions that were unprocessed when it was built; the loop ends when none remain.
    while (!trackBatch.isEmpty()) {
      for (Partition partition : (List<Partition>) trackBatch) {
        backupPartition(partition);
        this.processedPartitions.add(partition);
      }
      trackBatch = nextPartitionBatch();
    }
  }

  /**
   * Lets a task signal stop the work between steps by throwing InterruptedException; without a
   * signal this does nothing.
   */
  protected void checkInterrupted()
    throws InterruptedException
  {
    if (this.taskSignal != null)
      this.taskSignal.checkInterrupt();
  }

  /**
   * Tags the message with the task run ID when a run is attached, so it can be tied to that run.
   */
  protected void logMessage(String msg)
  {
    if (this.taskRun != null)
      log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), msg));
    else
      log.info(msg);
  }

  protected Incremental resolveIncremental(Partition _partition)
    throws ServerException
  {
    return this.lastFinishedMode.booleanValue() ? getLastFinishedIncremental(_partition) : getIncrementalForBase(_partition, this.incremental);
  }

  protected void backupPartition(Partition _partition)
    throws ServerException, InterruptedException
  {
    checkInterrupted();
    // Partitions with no assigned paths are skipped without opening a session, but doWork still
    // marks them processed.
    if ((this.pathsByPartition.get(_partition) == null) || (((List)this.pathsByPartition.get(_partition)).isEmpty())) {
      return;
    }

    logMessage(lookupStrings[3] + _partition.getDevicePath());

    FsSession session = null;
    Incremental partIncremental = (Incremental)this.incrementalsByPartition.get(_partition);
    checkInterrupted();

    try {
      session = new FsSession(this.host, this.set, _partition, partIncremental);
      if (this.basePath != null) session.setEncryptionPassword(this.basePath);
      session.open();
    }
    catch (ServerException e) {
      log.error(lookupStrings[2], e);
      throw e;
    }

    for (Iterator pathIt = ((List)this.pathsByPartition.get(_partition)).iterator(); pathIt.hasNext(); ) { String _path = (String)pathIt.next();

      checkInterrupted();
      logMessage(lookupStrings[1] + _path);

      String nestedPath = null;

      // Strips the cleaned mount directory from the full path, giving the path inside the
      // partition that the session resolves.
      if (!_partition.getDeviceMountPoint().equals(""))
      {
        String mountDir = _partition.getDeviceMountPoint().replaceAll(lookupStrings[0], "");
        nestedPath = _path.replace(mountDir, "");
      }
      else {
        nestedPath = _path;
      }

      String normalizedPath = normalizePath(_path);
      String normalizedMountPath = normalizePath(nestedPath);
      try
      {
        // The mount-relative path is used for lookups in the session, and the full path becomes
        // the archive name and is what visitedPaths is matched against.
        backupPath(normalizedMountPath, normalizedPath, session);
      } catch (ServerException se) {
        log.error(se.getMessage(), se);
      }
    }

    session.close();
  }

  /**
   * If the path matches the lookupStrings[5] pattern, its first two characters are dropped before
   * the edge trimming. Include paths and walked paths go through the same steps, so visitedPaths
   * comparisons stay consistent.
   */
  protected String normalizePath(String path)
  {
    String normalizedPath = path;
    if (path.matches(lookupStrings[5]))
      normalizedPath = path.substring(2, path.length());
    if (normalizedPath.startsWith(""))
      normalizedPath = normalizedPath.substring(1, normalizedPath.length());
    if (normalizedPath.endsWith(""))
      normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
    return normalizedPath;
  }

  /**
   * Chooses the session getter by entry type: 16384 gives a directory, 32768 a regular file and
   * 40960 a named record. Any other type yields null, which is still passed on to the archive
   * writer.
   */
  protected FileEntry createEntry(FileStat stat, FsSession session) throws ServerException
  {
    int t = FsEntryType.getEntryType(stat);
    FileEntry entry = null;
    if (t == 16384) {
      entry = session.getDirectory(stat);
    } else if (t == 32768) {
      entry = session.getRegularFile(stat);
    } else if (t == 40960) {
      entry = session.getNamedRecord(stat);
    }

    return entry;
  }

  /**
   * Writes one entry and, for directories listed in visitedPaths, all of its children first, so
   * each directory is written after its contents.
   */
  protected void backupPath(String _path, String _nestedPath, FsSession session)
    throws ServerException, InterruptedException
  {
    if (_path.equals("")) _path = "";

    FsInode parentInode = session.getNodeByPath(_path);
    checkInterrupted();
    // When the path does not exist in this partition, the full path is handed to the best-matching
    // other partition instead of being written. It fails only when no partition matches or the
    // match is this same partition.
    if (parentInode == null)
    {
      if (!_nestedPath.startsWith("")) {
        _nestedPath = "" + _nestedPath;
      }
      Partition _partition = findPartitionForPath(_nestedPath);
      if ((_partition == null) || (_partition.equals(session.getPartition())))
      {
        throw new ServerException(lookupStrings[11] + _nestedPath);
      }

      if (this.pathsByPartition.get(_partition) == null) {
        this.pathsByPartition.put(_partition, new ArrayList());
      }
      ((List)this.pathsByPartition.get(_partition)).add(_nestedPath);
      return;
    }

    checkInterrupted();
    FileStat parentStat = session.toFileStat(parentInode);
    int entryType = FsEntryType.getEntryType(parentStat);
    boolean writeChildren = true;

    // only directories given as include paths (or reached from one) are descended into
    if ((entryType == 16384) && (this.visitedPaths.contains(_nestedPath)))
    {
      // Entries equal to lookupStrings[12] are skipped, and child paths are built separately for
      // the session lookup and for the archive name.
      for (Iterator childIt = session.getDirectory(parentStat).getEntries().keySet().iterator(); childIt.hasNext(); ) { String child = (String)childIt.next();
        if ((!child.equals("")) && (!child.equals(lookupStrings[12])))
        {
          String childPath = null;
          if (_path.equals("")) childPath = child; else
            childPath = _path + "" + child;
          String _nestedChild = _nestedPath + "" + child;

          // The child is added to visitedPaths only while its subtree is walked, so nested
          // directories under an include path are descended into. It is removed afterwards so the
          // list returns to its earlier contents.
          this.visitedPaths.add(_nestedChild);
          backupPath(childPath, _nestedChild, session);
          this.visitedPaths.remove(_nestedChild); }
      }
    }
    checkInterrupted();

    // writeChildren is never cleared, so every reached entry is written. A content stream is
    // opened only for regular files.
    if ((entryType != 16384) || (writeChildren)) {
      ContentStream contentStream = null;
      if (entryType == 32768) {
        contentStream = session.getContentStream(parentStat);
      }

      FileEntry parentEntry = createEntry(parentStat, session);
      this.archiveWriter.write(_nestedPath, parentStat, parentEntry, contentStream);
    }
  }

  /**
   * Rebuilds splitMountPoints from every partition the peer service returns for the host.
   * Partitions whose cleaned mount point is empty are left out, so they can never be matched or
   * batched.
   */
  protected void loadPartitions()
    throws ServerException
  {
    if (this.splitMountPoints == null) {
      this.splitMountPoints = new HashMap();
    }
    Records partitions;
    try
    {
      // Requests the range 0 to Integer.MAX_VALUE, so all partitions come back in one call.
      // Service errors keep their cause, while a not-found result is rethrown without one.
      partitions = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHost(this.host, 0, 2147483647);
    }
    catch (OMException e) {
      throw new ServerException(lookupStrings[17], e);
    }
    catch (OMNotFoundException e) {
      throw new ServerException(lookupStrings[16]);
    }

    this.splitMountPoints = new HashMap();

    for (Iterator it = partitions.iterator(); it.hasNext(); ) { Partition _partition = (Partition)it.next();

      String mountPath = _partition.getDeviceMountPoint().replaceAll(lookupStrings[0], "");
      if (mountPath.equals(""))
      {
        continue;
      }

      if (mountPath.endsWith("")) {
        mountPath = mountPath.substring(0, mountPath.length() - 1);
      }

      this.splitMountPoints.put(_partition, mountPath.split(""));
    }
  }

  /**
   * Among partitions whose cleaned mount point is a prefix of the path, returns the one with the
   * most mount-point pieces, or null if none match. For example, candidates with 3 and 5 pieces
   * give the 5-piece one.
   */
  protected Partition findPartitionForPath(String path) {
    String _path = path;
    int splitCount = 0;
    Partition _partition = null;

    for (Partition cur : (java.util.Set<Partition>) this.splitMountPoints.keySet()) {
      if (_path.startsWith(cur.getDeviceMountPoint().replaceAll(lookupStrings[0], ""))) {
        // The comparison is strict, so on equal piece counts the first partition in key order is
        // kept.
        if (((String[])this.splitMountPoints.get(cur)).length > splitCount) {
          splitCount = ((String[])this.splitMountPoints.get(cur)).length;
          _partition = cur;
        }
      }

    }

    return _partition;
  }

  /**
   * Fails the whole preparation for any path that no partition's mount point prefixes.
   */
  protected void assignPath(String path)
    throws ServerException
  {
    Partition partition = findPartitionForPath(path);
    if (partition == null) {
      throw new ServerException(lookupStrings[4] + path);
    }
    if (this.pathsByPartition.get(partition) == null) {
      this.pathsByPartition.put(partition, new ArrayList());
    }
    ((List)this.pathsByPartition.get(partition)).add(path);
  }

  protected void preparePaths()
    throws ServerException
  {
    loadPartitions();
    if (this.pathsByPartition == null) {
      this.pathsByPartition = new HashMap();
    }
    if (this.visitedPaths == null) {
      this.visitedPaths = new ArrayList();
    }
    // Only include paths are added to visitedPaths, so exclude and extra paths are assigned to
    // partitions the same way but do not cause directory descent.
    for (Iterator includeIt = this.includePaths.iterator(); includeIt.hasNext(); ) { String _path = (String)includeIt.next();
      assignPath(_path);
      this.visitedPaths.add(normalizePath(_path));
    }
    for (Iterator excludeIt = this.excludePaths.iterator(); excludeIt.hasNext(); ) { String _path = (String)excludeIt.next();
      assignPath(_path); }
    for (Iterator extraIt = this.extraPaths.iterator(); extraIt.hasNext(); ) { String _path = (String)extraIt.next();
      assignPath(_path);
    }
  }

  /**
   * Resolves an incremental only for partitions that have paths at this point, using the mode
   * chosen by lastFinishedMode.
   */
  protected void loadIncrementals()
    throws ServerException
  {
    for (Iterator partitionIt = this.pathsByPartition.keySet().iterator(); partitionIt.hasNext(); ) { Partition _partition = (Partition)partitionIt.next();

      this.incrementalsByPartition.put(_partition, resolveIncremental(_partition));
    }
  }

  /**
   * Asks the peer service for the set's last finished incremental on this partition; a not-found
   * result becomes a ServerException naming the device path.
   */
  protected Incremental getLastFinishedIncremental(Partition _partition) throws ServerException {
    Incremental _incremental = null;
    try {
      _incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetPartition(this.set, _partition);
    }
    catch (OMException e) {
      throw new ServerException(lookupStrings[9] + _partition.getDevicePath() + "", e);
    }
    catch (OMNotFoundException e) {
      throw new ServerException(lookupStrings[8] + _partition.getDevicePath() + lookupStrings[7]);
    }

    return _incremental;
  }

  /**
   * Reuses the base incremental when it belongs to this partition. Otherwise it looks up the
   * incremental in the same set for this partition that is tied to the base's ID.
   */
  protected Incremental getIncrementalForBase(Partition _partition, Incremental _base) throws ServerException {
    Incremental _incremental;
    if (_base.getDevice().equals(_partition))
      _incremental = _base;
    else {
      try {
        _incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetBySetBaseDeviceIncrementalID(this.set, _partition, _base.getIncrementalID());
      }
      catch (OMException e) {
        throw new ServerException(lookupStrings[15], e);
      }
      catch (OMNotFoundException e) {
        throw new ServerException(lookupStrings[13] + _base.getIncrementalID() + lookupStrings[14] + _partition.getDevicePath() + "");
      }
    }

    return _incremental;
  }

  // Decodes the XOR-masked message strings, then sets up the logger.
  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    lookupStrings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        int mask;
        // Each character is XORed with one of five masks, picked by its position modulo 5, and the
        // result is interned.
        switch (j % 5) {
        case 0:
          mask = 74;
          break;
        case 1:
          mask = 3;
          break;
        case 2:
          mask = 47;
          break;
        case 3:
          mask = 100;
          break;
        default:
          mask = 86;
          break;
        }
        chars[j] = (char) (chars[j] ^ mask);
      }
      lookupStrings[i] = new String(chars).intern();
    }
    // Created after the strings so that any logging during class use finds both ready.
    log = Logger.getLogger(PartitionBackupWorker.class.getName());
  }
}
