/*
 * Streams the content of one finished incremental backup, limited to the entries selected in a
 * checked-file list, to a backup agent over a socket. doWork resolves the target host, set,
 * storage directory, partition and incremental in that order, opens an FsSession over them and
 * hands off to sendFiles. sendFiles opens the agent socket, performs a handshake, walks the
 * selected directory tree from the root and sends each entry as serialized metadata followed by
 * content chunks. Each sent entry gets a request id and stays in pendingRequests until the agent
 * acks or nacks it; replies are drained every 1000 requests, every 3200 chunks and after the walk.
 * When the isRestore flag is set, the walk and file reads still run but no bytes reach a socket.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.fs.DirectoryListing;
import com.dalralin.backup.server.fs.FileContent.ContentStream;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsEntryType;
import com.dalralin.backup.server.fs.FsInode;
import com.dalralin.backup.server.fs.FsSession;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.AgentMessage;
import com.dalralin.backup.server.net.BufferedSocketWriter;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.util.KeyValueMap;
import com.dalralin.util.ExceptionMessages;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Subclasses can change the command code sent in the header by overriding getCommandCode, and can
 * extend sendHeader; the tree walk and the streaming protocol live here.
 */
public class AgentBackupWorker extends TaskWorker {
   private static Logger LOG = Logger.getLogger(AgentBackupWorker.class.getName());
   public static final int BUFFER_SIZE = 4096;
   /**
    * Same value as the per-chunk cap used in sendFile and announced in sendHeader, but both places
    * use the literal 32768, so changing this constant alone changes neither.
    */
   public static final int MAX_CHUNK_SIZE = 32768;
   protected long incrementalId;
   protected long setId;
   protected String deviceName;
   protected File backupFile;
   protected Host host;
   protected Set set;
   protected Partition partition;
   protected Incremental incremental;
   protected FsSession fileSystem = null;
   protected AgentSocket agentSocket;
   protected AgentMessage protocol;
   protected boolean relativePaths;
   protected String pathPrefix;
   protected boolean useLocalHost;
   protected UUID hostUUID;
   protected String hostName;
   protected Host targetHost;
   protected boolean createdHost;
   protected boolean extraOption;
   protected boolean sourceOption;
   protected String sourcePath;
   protected long bytesSent;
   /**
    * Incremented once per sendFile call and sent to the agent as the request id that it echoes
    * back in acks and nacks; it also drives the drain that runs every 1000 requests.
    */
   protected long requestCounter = 0L;
   protected boolean logProgressEnabled = false;
   protected boolean supportsFeature = false;
   /**
    * Zero means progress lines are never capped; otherwise only this many are logged and the rest
    * are counted in logSuppressed, which sendFiles reports once at the end.
    */
   protected int logLimit = 0;
   protected int logCount = 0;
   protected int logSuppressed = 0;
   private AgentBackupWorker.KeepAliveThread keepAliveThread = null;
   /**
    * Maps each request id still awaiting an agent reply to the path that was sent; handleAck and
    * handleNack remove entries, so ids left here at the end never got an answer.
    */
   protected TreeMap<Long, String> pendingRequests = null;
   /**
    * Only the most recent logged error is kept, so logErrorOnce suppresses consecutive repeats of
    * the same failure, not every repeat over the run.
    */
   protected Exception lastError = null;
   /**
    * Starts at 4096 bytes and grows in readChunk to the largest chunk requested, never shrinking;
    * every ByteBuffer returned by readChunk is a view of this array and is overwritten by the next
    * read.
    */
   private byte[] chunkBuffer = new byte[4096];
   protected CheckedFileList checkedList = null;
   // When set, nothing is written to the agent socket
   protected final boolean isRestore;
   /**
    * Failure counters for directory and file sends; they stop increasing at 429496729 and the
    * matching flags ensure the final cap message is logged just once.
    */
   public double dirErrorCount = 0.0D;
   public double fileErrorCount = 0.0D;
   public boolean dirErrorLimitHit = false;
   public boolean fileErrorLimitHit = false;
   private static final String[] STRINGS;

   public AgentBackupWorker(TaskSignal signal, TaskRun run, CheckedFileList list) {
      super(signal, run);
      this.checkedList = list;
      if(this.checkedList != null) {
         this.setId = this.checkedList.getSetID();
         this.incrementalId = this.checkedList.getIncrementalID();
         this.deviceName = this.checkedList.getDevice();
      }

      this.relativePaths = true;
      this.useLocalHost = true;
      this.extraOption = false;
      this.sourceOption = false;
      this.createdHost = false;
      // Boolean.getBoolean is true only when the named JVM system property exists and equals
      // "true" ignoring case, so an unset property means normal sending.
      this.isRestore = Boolean.getBoolean(STRINGS[17]);
      this.logProgressEnabled = this.loadBooleanConfig();
      this.supportsFeature = this.isSupported();
      // Read once at construction, so a change to the config option takes effect only for workers
      // created afterwards.
      this.logLimit = this.loadIntConfig();
      this.pendingRequests = new TreeMap<>();
   }

   public AgentBackupWorker(TaskSignal signal, TaskRun run) {
      this(signal, run, null);
   }

   /**
    * Boolean.parseBoolean yields false for any value other than "true" ignoring case, and a
    * ServerException from the control server also yields false, so progress logging is off unless
    * explicitly enabled.
    */
   private boolean loadBooleanConfig() {
      try {
         return Boolean.parseBoolean(ControlServerClientFactory.getControlServerClient().getConfigOption(STRINGS[36], STRINGS[35]).getValue());
      } catch (ServerException e) {
         LOG.error(STRINGS[34]);
         return false;
      }
   }

   private boolean isSupported() {
      return true;
   }

   /**
    * Falls back to a limit of 100 when the control server cannot be reached.
    */
   private int loadIntConfig() {
      try {
         return Integer.parseInt(ControlServerClientFactory.getControlServerClient().getConfigOption(STRINGS[36], STRINGS[75]).getValue());
      } catch (ServerException e) {
         LOG.error(STRINGS[74]);
         return 100;
      }
   }

   /**
    * Chooses where data goes: with useLocalHost the task's own host; otherwise the host found by
    * hostUUID; otherwise, with only hostName, a new Host built from that name. With none of the
    * three set it throws. this.host is always the task's host, because the set and partition
    * lookups are keyed on it.
    */
   protected void resolveTargetHost() throws ServerException {
      this.host = this.taskRun.getHost();
      if(this.useLocalHost) {
         this.targetHost = this.host;
      } else if(this.hostUUID == null) {
         if(this.hostName == null) {
            throw new ServerException(STRINGS[27]);
         }

         // The host is built locally rather than looked up, and createdHost records this so
         // sendFiles can pass it to the AgentSocket constructor.
         this.targetHost = new Host(null, this.hostName, -1, new Quota(-1L));
         this.createdHost = true;
      } else {
         try {
            this.targetHost = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(this.hostUUID);
         } catch (OMException e) {
            throw new ServerException(STRINGS[31] + this.hostUUID + STRINGS[6], e);
         } catch (OMNotFoundException e) {
            throw new ServerException(STRINGS[29] + this.hostUUID + STRINGS[28], e);
         }
      }

      LOG.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), STRINGS[32] + this.host.getHostName() + STRINGS[30] + this.targetHost.getHostName() + STRINGS[6]));
   }

   /**
    * Looks the set up by setId under this.host, so resolveTargetHost must run first. Both lookup
    * failures are logged with the task run id before being rethrown as ServerException.
    */
   protected void loadSet() throws ServerException {
      try {
         this.set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(this.setId, this.host);
      } catch (OMException e) {
         ServerException error = new ServerException(STRINGS[58], e);
         LOG.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), error.getMessage()));
         throw error;
      } catch (OMNotFoundException e) {
         ServerException error = new ServerException(STRINGS[60] + this.setId + STRINGS[53], e);
         LOG.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), error.getMessage()));
         throw error;
      }

      LOG.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), STRINGS[59] + this.setId + STRINGS[1] + this.incrementalId + STRINGS[6]));
   }

   /**
    * Needs this.set for its storage disk, so it must follow loadSet. The storage directory found
    * is kept in backupFile.
    */
   protected void openFileLayer() throws ServerException {
      try {
         this.backupFile = PartitionFileLayer.getSetDirectory(this.host, this.set, this.set.getStorageDisk(), true);
      } catch (FileLayerException e) {
         LOG.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), STRINGS[33] + this.setId + STRINGS[6]));
         LOG.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), e.getMessage()));
         throw e;
      }
   }

   /**
    * The partition is found by device name on the task's host; loadIncremental needs it, so this
    * must run before that.
    */
   protected void loadPartition() throws ServerException {
      try {
         this.partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(this.deviceName, this.host);
      } catch (OMException e) {
         throw new ServerException(STRINGS[77] + this.deviceName + STRINGS[6], e);
      } catch (OMNotFoundException e) {
         throw new ServerException(STRINGS[76] + this.deviceName + STRINGS[53], e);
      }
   }

   /**
    * Beyond the lookup, the incremental must be finished and not partially deleted; either
    * condition aborts the task before any socket is opened.
    */
   protected void loadIncremental() throws ServerException {
      try {
         this.incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(this.incrementalId, this.set, this.partition);
      } catch (OMException e) {
         throw new ServerException(STRINGS[52] + this.incrementalId + STRINGS[51] + this.setId + STRINGS[6], e);
      } catch (OMNotFoundException e) {
         throw new ServerException(STRINGS[50] + this.incrementalId + STRINGS[51] + this.setId + STRINGS[53], e);
      }

      if(!this.incremental.isIncrementalFinished()) {
         throw new ServerException(STRINGS[50] + this.incrementalId + STRINGS[8] + this.setId + STRINGS[55] + this.deviceName + STRINGS[49]);
      } else if(this.incremental.isPartiallyDeleted()) {
         throw new ServerException(STRINGS[50] + this.incrementalId + STRINGS[8] + this.setId + STRINGS[55] + this.deviceName + STRINGS[54]);
      }
   }

   @Override
   public void doWork() throws ServerException, InterruptedException {
      // Reset on each run so a previous run that created a placeholder host does not leak into
      // this one's AgentSocket setup.
      this.createdHost = false;

      try {
         // The order matters: each step reads fields set by the step before it, ending with the
         // four objects the FsSession needs.
         this.resolveTargetHost();
         this.loadSet();
         this.openFileLayer();
         this.loadPartition();
         this.loadIncremental();
         this.fileSystem = new FsSession(this.host, this.set, this.partition, this.incremental);
         // When set, sourcePath is given to the session as its encryption password before any file
         // is read.
         if(this.sourcePath != null) {
            this.fileSystem.setEncryptionPassword(this.sourcePath);
         }

         // Interrupt checks before and after the transfer let a cancelled task stop without
         // opening the agent connection or after the last byte is sent.
         this.taskSignal.checkInterrupt();
         this.sendFiles();
         LOG.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), STRINGS[14] + this.setId + STRINGS[1] + this.incrementalId + STRINGS[6]));
         this.taskSignal.checkInterrupt();
      } catch (ServerException e) {
         if(LOG.isDebugEnabled()) {
            LOG.debug(STRINGS[16]);
         }

         throw e;
      } catch (InterruptedException e) {
         if(LOG.isDebugEnabled()) {
            LOG.debug(STRINGS[15]);
         }

         throw e;
      }

   }

   /**
    * This and the other send helpers silently do nothing in restore mode; the assert only runs
    * when assertions are enabled with -ea.
    */
   private void sendBuffer(byte[] data) throws ServerException {
      if(this.isRestore) {
         return;
      }

      assert this.agentSocket != null;

      this.agentSocket.writeBuffer(ByteBuffer.wrap(data));
   }

   /**
    * Writes the value through the socket's writeInt, which takes a long; sendFile and sendFiles
    * use it both for fixed markers and for lengths.
    */
   private void sendMarker(long marker) throws ServerException {
      if(this.isRestore) {
         return;
      }

      assert this.agentSocket != null;

      this.agentSocket.writeInt(marker);
   }

   private void sendLongValue(long value) throws ServerException {
      if(this.isRestore) {
         return;
      }

      assert this.agentSocket != null;

      this.agentSocket.writeLong(value);
   }

   private void sendIntValue(int value) throws ServerException {
      if(this.isRestore) {
         return;
      }

      assert this.agentSocket != null;

      this.agentSocket.writeShort(value);
   }

   private void sendFiles() throws ServerException, InterruptedException {
      // Timed from before the socket is opened, so handshake and connect time count against the
      // rate logged at the end.
      long start = System.currentTimeMillis();
      this.bytesSent = 0L;
      if(this.isRestore) {
         LOG.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), STRINGS[23]));
      }

      try {
         // With nothing checked, no file session, socket or handshake is started; only the info
         // message and the final byte summary, which reports zero, are logged.
         if(this.checkedList.hasAnyChecked()) {
            this.fileSystem.open();
            if(!this.isRestore) {
               try {
                  // The connection is opened only after the file session opens, so a session
                  // failure never contacts the agent.
                  this.agentSocket = new AgentSocket(this.taskRun.getTask(), this.targetHost, false, this.createdHost);
               } catch (CryptoException e) {
                  throw new ServerException(e);
               }

               this.protocol = new AgentMessage(this.agentSocket);
            } else {
               this.agentSocket = null;
            }

            this.taskSignal.checkInterrupt();
            this.sendHandshake();
            this.taskSignal.checkInterrupt();
            // The walk of the whole tree is bracketed by one fixed marker before and another
            // after, written only when not in restore mode.
            this.sendMarker(3790073327L);
            this.processRootDirectory();
            this.sendMarker(3790073328L);
            long command = -1L;
            // Only agents reporting version 65540 or later get this final drain; it reads ack and
            // nack replies until the closing command arrives, and any other command aborts the
            // task.
            if(!this.isRestore && this.agentSocket.supportsVersion(65540L)) {
               while((command = this.agentSocket.readCommand()) != 3790073334L) {
                  if(command == 3790073337L) {
                     this.handleAck();
                     continue;
                  }

                  if(command == 3790073336L) {
                     this.handleNack();
                     continue;
                  }

                  throw new ServerException(STRINGS[20] + command + "");
               }
            }

            // Reports how many progress lines logProgress dropped once logLimit was reached.
            if(this.logSuppressed > 0) {
               LOG.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), STRINGS[21] + this.logSuppressed + STRINGS[18] + this.logLimit + ""));
            }
         } else {
            LOG.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), STRINGS[26]));
         }
      } finally {
         // Runs on success and failure alike: the socket is always disconnected, and a failure to
         // close the file session is logged rather than thrown, so it cannot mask an earlier
         // exception.
         if(this.agentSocket != null) {
            this.agentSocket.disconnect();
         }

         if(this.fileSystem != null) {
            try {
               this.fileSystem.close();
            } catch (Throwable e) {
               LOG.error(STRINGS[19], e);
            }
         }

      }

      // Reached only on success. If elapsed is 0 the double division below gives Infinity, or NaN
      // when nothing was sent, instead of throwing.
      long elapsed = System.currentTimeMillis() - start;
      LOG.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), STRINGS[25] + Quota.getFriendlyString(this.bytesSent) + STRINGS[24]));
      double rate = (double)this.bytesSent / ((double)elapsed / 1000.0D);
      LOG.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), STRINGS[22] + Quota.getFriendlyBPSString(rate)));
   }

   /**
    * Two traces match when they have equal length and every frame pair is both null or agrees on
    * class, file, line and method; a name that is null on either side is treated as matching.
    */
   private boolean sameStackTrace(StackTraceElement[] first, StackTraceElement[] second) {
      if(first == null && second != null) {
         return false;
      }

      if(first != null && second == null) {
         return false;
      }

      if(first == null && second == null) {
         return true;
      }

      if(first.length != second.length) {
         return false;
      }

      for(int index = 0; index < first.length; ++index) {
         StackTraceElement firstElement = first[index];
         StackTraceElement secondElement = second[index];
         if(firstElement == null && secondElement != null) {
            return false;
         }

         if(secondElement == null && firstElement != null) {
            return false;
         }

         if(firstElement != null && secondElement != null) {
            String firstValue = firstElement.getClassName();
            String secondValue = secondElement.getClassName();
            if(firstValue != null && secondValue != null && !firstValue.equals(secondValue)) {
               return false;
            }

            firstValue = firstElement.getFileName();
            secondValue = secondElement.getFileName();
            if(firstValue != null && secondValue != null && !firstValue.equals(secondValue)) {
               return false;
            }

            // Line numbers are compared exactly, so the same throw site reached from a different
            // line still counts as a different error.
            if(firstElement.getLineNumber() != secondElement.getLineNumber()) {
               return false;
            }

            firstValue = firstElement.getMethodName();
            secondValue = secondElement.getMethodName();
            if(firstValue != null && secondValue != null && !firstValue.equals(secondValue)) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Equal when both are null, or when both have the same runtime class and matching stack traces
    * and their cause chains also match, checked recursively down to the first null cause.
    */
   private boolean sameException(Throwable first, Throwable second) {
      if(first == null && second != null) {
         return false;
      }

      if(second == null && first != null) {
         return false;
      }

      if(first == null && second == null) {
         return true;
      }

      if(!first.getClass().equals(second.getClass())) {
         return false;
      }

      if(!this.sameStackTrace(first.getStackTrace(), second.getStackTrace())) {
         return false;
      }

      return this.sameException(first.getCause(), second.getCause());
   }

   /**
    * Messages are not compared; an exception of the same class thrown from the same place as the
    * previous one is dropped even if its text differs. Only logged errors update lastError.
    */
   protected void logErrorOnce(String message, Exception error) {
      if(this.sameException(error, this.lastError)) {
         return;
      }

      StringBuilder builder = new StringBuilder();
      builder.append(message);
      builder.append(STRINGS[13]);
      builder.append(ExceptionMessages.describe(error));
      LOG.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), builder.toString()), error);
      this.lastError = error;
   }

   /**
    * Failing to stat the root aborts the whole transfer, unlike failures deeper in the tree, which
    * are only logged.
    */
   protected void processRootDirectory() throws ServerException, InterruptedException {
      FileStat rootStat = null;

      try {
         rootStat = this.fileSystem.toFileStat(this.fileSystem.getRootNode());
      } catch (Exception e) {
         throw new ServerException(STRINGS[10] + this.fileSystem.getRootNode().getInodeNumber() + STRINGS[9] + this.incrementalId + STRINGS[8] + this.setId + STRINGS[11] + this.deviceName + STRINGS[6], e);
      }

      // The checked list keys the root under -1 rather than the root's inode number, so its state
      // and its CheckedDirectory are fetched with -1.
      this.processDirectory(this.fileSystem.getRootNode(), "", rootStat, this.checkedList.getDirState(-1L), true);
   }

   /**
    * State 1 selects every file. Otherwise a file is selected when its directory entry marks all
    * files or this name as checked; without a directory entry, nothing is selected.
    */
   protected boolean isChecked(String name, int state, CheckedDirectory directory) {
      if(state == 1) {
         return true;
      } else if(directory != null) {
         if(directory.isAllFilesChecked()) {
            return true;
         } else if(directory.isFileChecked(name)) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * State 1 passes down to every subdirectory; otherwise a subdirectory is entered when its own
    * state in the checked list is not 0.
    */
   protected boolean shouldProcessDir(int state, long inodeId) {
      if(state == 1) {
         return true;
      } else if(this.checkedList.getDirState(inodeId) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sends the directory's own entry and then, in map order, each selected child, recursing into
    * children of type 16384. State 0 prunes the subtree, 1 selects everything below, and other
    * values defer to per-directory CheckedDirectory entries.
    */
   protected void processDirectory(FsInode node, String path, FileStat stat, int state, boolean isRoot) throws ServerException, InterruptedException {
      // A state of 1 inherited from the parent is kept, so a fully checked subtree is not looked
      // up entry by entry.
      if(state != 1 && !isRoot) {
         state = this.checkedList.getDirState(node.getInodeNumber());
      }

      if(state == 0) {
         return;
      }

      // Under state 1 the CheckedDirectory is not needed, because isChecked returns true before
      // reading it.
      CheckedDirectory directory = null;
      if(state != 1) {
         if(isRoot) {
            directory = this.checkedList.getDirectory(-1L);
         } else {
            directory = this.checkedList.getDirectory(node.getInodeNumber());
         }
      }

      this.taskSignal.checkInterrupt();
      Map entries = null;

      try {
         DirectoryListing listing = this.fileSystem.getDirectory(stat);
         // Directory options are taken from the root listing only.
         if(isRoot) {
            this.fileSystem.setDirectoryOptions(listing);
         }

         entries = listing.getEntries();
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(STRINGS[43] + path + STRINGS[44]);
         message.append(STRINGS[47]);
         this.logErrorOnce(message.toString(), e);
         return;
      }

      // The directory entry is sent before any of its children; if that fails, the children are
      // skipped too.
      try {
         this.sendFile(stat, path);
      } catch (Exception e) {
         // The first 50 failures are each logged. After that, one is logged only when the counter
         // is a multiple of 5000 (5000, 10000, and so on), and the counter stops increasing at
         // 429496729. logErrorOnce can still drop any of these as a repeat.
         if(dirErrorCount < 50.0D) {
            StringBuilder message = new StringBuilder();
            message.append(STRINGS[48] + path + STRINGS[40]);
            this.logErrorOnce(message.toString(), e);
            ++dirErrorCount;
         } else if(dirErrorCount < 4.29496729E8D && dirErrorCount >= 50.0D) {
            if(dirErrorCount % 5000.0D == 0.0D) {
               StringBuilder message = new StringBuilder();
               message.append(STRINGS[42]);
               this.logErrorOnce(message.toString(), e);
            }

            ++dirErrorCount;
         }

         // Once the counter reaches the cap, one final message is logged; the flag keeps it from
         // being repeated for later failures.
         if(dirErrorCount >= 4.29496729E8D && !fileErrorLimitHit) {
            StringBuilder message = new StringBuilder();
            message.append(STRINGS[46]);
            this.logErrorOnce(message.toString(), e);
            fileErrorLimitHit = true;
         }

         return;
      }

      this.taskSignal.checkInterrupt();

      // Every iteration checks for interruption, so cancelling the task stops a large directory
      // between entries.
      for(String name : (java.util.Set<String>)entries.keySet()) {
         this.taskSignal.checkInterrupt();
         // These two names are never sent or descended into.
         if(name.equals("") || name.equals(STRINGS[38])) {
            continue;
         }

         StringBuilder childBuilder = new StringBuilder();
         childBuilder.append(path);
         childBuilder.append(name);
         String childPath = childBuilder.toString();
         FsInode childNode = (FsInode)entries.get(name);
         FileStat childStat = null;

         try {
            childStat = this.fileSystem.toFileStat(childNode);
         } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(STRINGS[39] + childPath + STRINGS[44]);
            message.append(STRINGS[47]);
            this.logErrorOnce(message.toString(), e);
            continue;
         }

         // Entries of type 16384 are filtered by directory state; all other types are filtered by
         // file name against the checked list.
         if(FsEntryType.typeOf(childStat) != 16384) {
            if(!this.isChecked(name, state, directory)) {
               continue;
            }
         } else if(!this.shouldProcessDir(state, childNode.getInodeNumber())) {
            continue;
         }

         if(FsEntryType.typeOf(childStat) != 16384) {
            try {
               this.sendFile(childStat, childPath);
            } catch (Exception e) {
               // Same 50-then-every-5000 throttling as the directory counter, with its own cap
               // flag; a failed file is skipped and the walk carries on with its siblings.
               if(fileErrorCount < 50.0D) {
                  StringBuilder message = new StringBuilder();
                  message.append(STRINGS[41] + childPath + STRINGS[40]);
                  this.logErrorOnce(message.toString(), e);
                  ++fileErrorCount;
               } else if(fileErrorCount < 4.29496729E8D && fileErrorCount >= 50.0D) {
                  if(fileErrorCount % 5000.0D == 0.0D) {
                     StringBuilder message = new StringBuilder();
                     message.append(STRINGS[45]);
                     this.logErrorOnce(message.toString(), e);
                  }

                  ++fileErrorCount;
               }

               if(fileErrorCount >= 4.29496729E8D && !dirErrorLimitHit) {
                  dirErrorLimitHit = true;
                  StringBuilder message = new StringBuilder();
                  message.append(STRINGS[37]);
                  this.logErrorOnce(message.toString(), e);
               }
            }
         } else {
            // Recursion passes down the current state, so a state of 1 reaches every level below.
            StringBuilder directoryPath = new StringBuilder(childPath);
            directoryPath.append("");
            this.processDirectory(childNode, directoryPath.toString(), childStat, state, false);
         }
      }
   }

   /**
    * An ack for an unknown or already handled id is ignored; a known one removes the path and may
    * log progress for it.
    */
   private void handleAck() throws ServerException {
      long requestId = this.agentSocket.readLong();
      String path = (String)this.pendingRequests.remove(Long.valueOf(requestId));
      if(path != null) {
         this.logProgress(path);
      }

   }

   /**
    * Returns the request id even when it was not pending, which lets sendFile tell whether the
    * current request was rejected; the agent's message is logged only for pending ids.
    */
   private long handleNack() throws ServerException {
      long requestId = this.agentSocket.readLong();
      String message = this.agentSocket.readString();
      if((String)this.pendingRequests.remove(Long.valueOf(requestId)) != null) {
         LOG.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), message));
      }

      return requestId;
   }

   /**
    * Fills up to size bytes, looping because a single read may return fewer. It stops early at end
    * of stream, so the result can be shorter than size or empty. For example, a 70000-byte file is
    * read as 32768, 32768 and 4464 bytes.
    */
   private ByteBuffer readChunk(int size, ContentStream stream) throws IOException {
      int offset = 0;
      int remaining = size;
      if(this.chunkBuffer.length < size) {
         this.chunkBuffer = new byte[size];
      }

      while(remaining > 0) {
         int read = stream.read(this.chunkBuffer, offset, remaining);
         if(read == -1) {
            break;
         }

         offset += read;
         remaining -= read;
      }

      return ByteBuffer.wrap(this.chunkBuffer, 0, offset);
   }

   /**
    * Paths are logged as sent unless absolute paths are in use, in which case pathPrefix is put in
    * front, matching what sendHeader announced.
    */
   private void logProgress(String path) {
      if(!this.logProgressEnabled) {
         return;
      }

      // For example, with logLimit 100 the first 100 acked paths are logged and each later one
      // only increments logSuppressed.
      if(this.logLimit == 0 || this.logCount < this.logLimit) {
         StringBuilder builder = new StringBuilder();
         builder.append(STRINGS[57]);
         if(this.relativePaths) {
            builder.append(path);
         } else {
            builder.append(this.pathPrefix);
            builder.append(path);
         }

         builder.append(STRINGS[56]);
         LOG.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), builder.toString()));
         ++this.logCount;
         return;
      }

      if(this.logCount >= this.logLimit) {
         ++this.logSuppressed;
      }

   }

   /**
    * A keep-alive thread writes to the socket while the file session may block opening a content
    * stream; the caller must pair each start with stopKeepAlive.
    */
   private void startKeepAlive() {
      this.keepAliveThread = new AgentBackupWorker.KeepAliveThread(this.agentSocket);
      this.keepAliveThread.start();
   }

   /**
    * Safe to call repeatedly because the field is cleared. Setting the flag and notifying under
    * the thread's monitor wakes its timed wait at once, and join ensures no keep-alive write can
    * interleave with later writes.
    */
   private void stopKeepAlive() {
      if(this.keepAliveThread != null) {
         synchronized(this.keepAliveThread) {
            this.keepAliveThread.stopRunning();
            this.keepAliveThread.notify();
         }

         try {
            this.keepAliveThread.join();
         } catch (InterruptedException e) {
            ;
         }

         this.keepAliveThread = null;
      }

   }

   /**
    * Reads only replies that are already readable, so it drains without waiting for the agent. It
    * returns the id of the last nack seen, or -1 if none; in restore mode it returns -1 at once.
    */
   private long waitForAck() throws ServerException {
      long nackId = -1L;
      if(this.isRestore) {
         return nackId;
      }

      while(this.agentSocket.checkReadable()) {
         long command = this.agentSocket.readCommand();
         if(command == 3790073337L) {
            this.handleAck();
         } else if(command == 3790073336L) {
            nackId = this.handleNack();
         } else {
            throw new ServerException(STRINGS[12] + command + "");
         }
      }

      return nackId;
   }

   /**
    * Writes one entry: an opening marker, the metadata length and bytes, a marker and the request
    * id, then for type 32768 a series of chunks each prefixed with a marker, the request id and
    * its length, for type 40960 the named record's bytes, and finally two closing markers. All
    * failures except interruption are wrapped in a ServerException naming the path.
    */
   private void sendFile(FileStat stat, String path) throws ServerException, InterruptedException {
      this.taskSignal.checkInterrupt();
      ++this.requestCounter;
      if(LOG.isDebugEnabled()) {
         LOG.debug(STRINGS[72] + path);
      }

      ContentStream stream = null;
      try {
         // Every 1000th request drains pending replies first, so acks do not pile up unread while
         // the agent keeps receiving.
         if(this.requestCounter % 1000L == 0L) {
            this.waitForAck();
         }

         int type = FsEntryType.typeOf(stat);
         if(!this.isRestore) {
            this.agentSocket.writeInt(3790073329L);
         }

         // The metadata is serialized into a buffer of exactly its computed length, and that
         // length is sent ahead of it so the agent knows how many bytes follow.
         KeyValueMap metadata = new KeyValueMap();
         stat.accept(new MetadataWriter(path, metadata, this.fileSystem));
         int length = metadata.serializedLength();
         this.sendMarker((long)length);
         ByteBuffer buffer = ByteBuffer.wrap(new byte[length]);
         metadata.serialize(buffer, 0);
         if(!this.isRestore) {
            this.agentSocket.writeBuffer(buffer);
         }

         this.sendMarker(3790073331L);
         this.sendLongValue(this.requestCounter);
         // Registered before any content is sent, so an ack or nack that arrives during the chunk
         // loop can already find the path.
         this.pendingRequests.put(Long.valueOf(this.requestCounter), path);
         boolean stoppedEarly = false;
         if(type == 32768) {
            long sent = 0L;
            long left = stat.getSize();
            long chunks = 0L;
            // A zero-length file never opens a stream, so no keep-alive thread is started for it.
            if(left > 0L) {
               this.startKeepAlive();
               stream = this.fileSystem.getContentStream(stat);
               this.stopKeepAlive();
            }

            while(left > 0L) {
               this.taskSignal.checkInterrupt();
               ++chunks;
               // Periodically drain agent replies; stop once the agent answered this request with a warning
               if(chunks % 3200L == 0L && this.waitForAck() == this.requestCounter) {
                  stoppedEarly = true;
                  break;
               }

               // Chunks are at most 32768 bytes; when full, the drain every 3200 chunks runs about
               // every 104857600 bytes.
               ByteBuffer chunk = this.readChunk((int)Math.min(left, 32768L), stream);
               int chunkLength = chunk.remaining();
               if(LOG.isDebugEnabled()) {
                  LOG.debug(STRINGS[64] + chunkLength + STRINGS[66] + path + "");
               }

               // A stream that ends before the stated size ends the loop here; the size check
               // below then fails the entry unless the agent already rejected it.
               if(chunkLength <= 0) {
                  LOG.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), STRINGS[70] + left + STRINGS[61] + this.chunkBuffer.length + STRINGS[73] + 32768 + STRINGS[63] + chunkLength));
                  break;
               }

               this.sendMarker(3790073335L);
               this.sendLongValue(this.requestCounter);
               this.sendMarker((long)chunkLength);
               if(!this.isRestore) {
                  this.agentSocket.writeBuffer(chunk);
               }

               sent += (long)chunkLength;
               left -= (long)chunkLength;
            }

            this.bytesSent += sent;
            // bytesSent is credited with the bytes sent even when this check then throws.
            if(!stoppedEarly && sent != stat.getSize()) {
               throw new ServerException(STRINGS[68] + path + STRINGS[62] + sent + STRINGS[71] + stat.getSize() + "");
            }
         }

         if(type == 40960) {
            this.sendBuffer(this.fileSystem.getNamedRecord(stat).getName().getBytes(STRINGS[65]));
         }

         this.sendMarker(3790073332L);
         this.sendMarker(3790073330L);
      } catch (UncheckedInterruptedException e) {
         LOG.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), STRINGS[69] + path + STRINGS[6]).toString());
         throw e;
      } catch (Exception e) {
         throw new ServerException(STRINGS[67] + path + STRINGS[6], e);
      } finally {
         // Stops a keep-alive thread left running if getContentStream threw, and closes the
         // stream, ignoring close errors.
         this.stopKeepAlive();
         if(stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
               ;
            }
         }
      }
   }

   /**
    * In restore mode only the log line is written. Otherwise the header is flushed and the reply
    * must be exactly 4 bytes holding the single status that lets the transfer continue; the two
    * recognised refusal codes and any other value each raise a distinct ServerException.
    */
   private void sendHandshake() throws ServerException {
      LOG.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), STRINGS[2] + this.set.getSetID() + STRINGS[1] + this.incremental.getIncrementalID() + STRINGS[7] + this.incremental.getTimeIncrementalCreated() + STRINGS[6]));
      if(!this.isRestore) {
         this.sendHeader();
         this.protocol.flush();

         try {
            this.protocol.receive();
         } catch (CryptoException e) {
            throw new ServerException(e);
         }

         if(this.protocol.available() != 4) {
            throw new ServerException(STRINGS[5]);
         } else {
            long status = this.protocol.readInt();
            if(status == 3790071286L) {
               throw new ServerException(STRINGS[4]);
            } else if(status == 3790071280L) {
               throw new ServerException(STRINGS[0]);
            } else if(status != 3790071281L) {
               throw new ServerException(STRINGS[3] + status + STRINGS[6]);
            }
         }
      }
   }

   /**
    * The agent reads these fields in this order, so adding or reordering a write changes the wire
    * format. Variable-length strings go as a length followed by their bytes.
    */
   protected void sendHeader() throws ServerException {
      this.protocol.reset();
      this.protocol.writeInt(this.getCommandCode());
      this.protocol.writeInt(this.set.getSetID());
      this.protocol.writeInt(this.incremental.getIncrementalID());
      this.protocol.writeInt(this.partition.getFSType());
      this.protocol.writeBoolean(this.relativePaths);
      // The prefix is sent only for absolute paths with a non-null prefix; in every other case a
      // zero length is sent instead.
      if(!this.relativePaths && this.pathPrefix != null) {
         this.protocol.writeInt(this.pathPrefix.getBytes().length);
         this.protocol.writeBytes(this.pathPrefix.getBytes());
      } else {
         this.protocol.writeInt(0L);
      }

      this.protocol.writeInt(this.incremental.getDevice().getDevicePath().length());
      this.protocol.writeBytes(this.incremental.getDevice().getDevicePath().getBytes());
      this.protocol.writeInt(this.incremental.getTimeIncrementalCreated().toString().length());
      this.protocol.writeBytes(this.incremental.getTimeIncrementalCreated().toString().getBytes());
      // Announces the same 32768-byte chunk cap that sendFile uses.
      this.protocol.writeInt(32768L);
      this.protocol.writeBoolean(this.sourceOption);
      this.protocol.writeBoolean(this.extraOption);
   }

   protected long getCommandCode() {
      return 3790073326L;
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

   public boolean getUseLocalHost() {
      return this.useLocalHost;
   }

   public void setUseLocalHost(boolean useLocalHost) {
      this.useLocalHost = useLocalHost;
   }

   /**
    * Sets all three inputs that resolveTargetHost reads; must be called before doWork to take
    * effect.
    */
   public void configureTarget(boolean useLocalHost, UUID hostUUID, String hostName) {
      this.setUseLocalHost(useLocalHost);
      this.setHostUUID(hostUUID);
      this.setHostName(hostName);
   }

   public void setSourcePath(String sourcePath) {
      this.sourcePath = sourcePath;
   }

   public boolean isSourceOption() {
      return this.sourceOption;
   }

   public void setSourceOption(boolean sourceOption) {
      this.sourceOption = sourceOption;
   }

   /**
    * sourceOption is sent in the header, and sourcePath becomes the FsSession encryption password
    * in doWork.
    */
   public void configureSource(boolean sourceOption, String sourcePath) {
      this.setSourceOption(sourceOption);
      this.setSourcePath(sourcePath);
   }

   public boolean isExtraOption() {
      return this.extraOption;
   }

   public void setExtraOption(boolean extraOption) {
      this.extraOption = extraOption;
   }

   public boolean isRelativePaths() {
      return this.relativePaths;
   }

   public void setRelativePaths(boolean relativePaths) {
      this.relativePaths = relativePaths;
   }

   /**
    * With relativePaths false, pathPrefix is sent in the header and put in front of logged
    * progress paths.
    */
   public void configurePrefix(boolean relativePaths, String pathPrefix) {
      this.setRelativePaths(relativePaths);
      this.setPathPrefix(pathPrefix);
   }

   public String getPathPrefix() {
      return this.pathPrefix;
   }

   public void setPathPrefix(String pathPrefix) {
      this.pathPrefix = pathPrefix;
   }

   private BufferedSocketWriter createCallback() {
      return new SocketWriterCallback(this);
   }

   static {
      // Each entry is passed through decode when the class loads and the result stored in STRINGS,
      // which the log and exception messages in this class index into.
      String[] encoded = new String[] {
         "", "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", "", ""
      };
      String[] decoded = new String[encoded.length];
      for(int index = 0; index < encoded.length; ++index) {
         decoded[index] = decode(encoded[index]);
      }

      STRINGS = decoded;
   }

   // Reverses the repeating five-value XOR applied to the string table
   private static String decode(String text) {
      char[] chars = text.toCharArray();
      for(int index = 0; index < chars.length; ++index) {
         int mask;
         // The mask cycles with the character index; for example, index 7 gives 7 % 5 = 2 and uses
         // mask 125.
         switch(index % 5) {
         case 0:
            mask = 109;
            break;
         case 1:
            mask = 39;
            break;
         case 2:
            mask = 125;
            break;
         case 3:
            mask = 32;
            break;
         default:
            mask = 24;
         }

         chars[index] = (char)(chars[index] ^ mask);
      }

      // intern returns the pooled canonical instance of the decoded text.
      return new String(chars).intern();
   }

   /**
    * Sends a keep-alive value on the socket about every 10 seconds until stopped; the stopped flag
    * is read and written only under this thread's own monitor.
    */
   private class KeepAliveThread extends Thread {
      private AgentSocket socket;
      private boolean stopped;

      public KeepAliveThread(AgentSocket socket) {
         this.socket = socket;
         this.stopped = false;
      }

      /**
       * Holding the monitor for the whole loop is fine because wait releases it, which lets
       * stopRunning and notify get in.
       */
      @Override
      public synchronized void run() {
         try {
            while(!this.stopped) {
               try {
                  this.wait(10000L);
               } catch (InterruptedException e) {
                  ;
               }

               // Checked again after waking so that a stop request during the wait sends nothing
               // more.
               if(!this.stopped) {
                  this.socket.writeInt(3790071289L);
               }
            }
         } catch (ServerException e) {
            ;
         }
      }

      public synchronized void stopRunning() {
         this.stopped = true;
      }
   }
}
