/*
 * Restores a backup set onto a host as one task made of ordered steps. executeTask first runs a
 * PartRestoreTask for the disk list, then a RestoreWorker for the partition list. It then
 * optionally sends a command through SendTaskWorker when the first step reported restoreMD, runs
 * the host's mkswap command on partitions found by a query, and reboots. The target (toSameHost,
 * the alternate host ID and name) is shared state handed to every worker. restoredMD carries the
 * first step's result to later steps, and the transient passphrase reaches only the RestoreWorker.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.RestoreWorker;
import com.dalralin.backup.server.task.worker.SendTaskWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RestoreTask extends Task implements Serializable, TaskForSet {

 private static final long serialVersionUID = 1L;
 /**
  * Log4j logger; every message below is wrapped in a TaskLog4JMsg carrying the run's task-run ID
  * so lines can be tied to one run.
  */
 private static Logger logger = Logger.getLogger(RestoreTask.class.getName());
 /**
  * Both are set once, during class initialization, by the static block below.
  */
 public static final String DESCRIPTION, NAME;
 public static final int TYPE = 2;
 public static final int[] REQUIRED_PERMISSIONS = new int[]{
  4,
  2
 };

 protected long setID;
 /**
  * A non-empty vector makes executeTask run the partition-table step; null or empty skips it with
  * a log line.
  */
 protected Vector restoreDisks;
 /**
  * A non-empty vector makes executeTask run the RestoreWorker step; null or empty skips it.
  */
 protected Vector restorePartitions;
 private boolean toSameHost;
 /**
  * When true, getAltHostID returns null instead of building a UUID from the two halves below.
  */
 private boolean toIPHostName = false;
 /**
  * altHostIDMost and altHostIDLeast hold the two 64-bit halves of the alternate host UUID, kept as
  * primitives so the object graph holds no UUID instance.
  */
 private long altHostIDMost;
 private long altHostIDLeast;
 private String altHostName;
 private boolean checkFS;
 private boolean resizeFS;
 private boolean rebootHost;
 private boolean makeSwaps;

 /**
  * Set from PartRestoreTask.restoreMD() after the partition-table step and read by executeTask to
  * decide whether waitForMD runs.
  */
 private boolean restoredMD = false;

 /**
  * Transient, so Java serialization does not write it and a deserialized task holds null until
  * setPassphrase is called.
  */
 private transient String passphrase;

 private static final String[] MESSAGES;

 static {
  DESCRIPTION = decode("");
  NAME = decode("");
  // Holds 17 entries, indices 0 to 16, each picked by index in the logging and command calls
  // below.
  MESSAGES = new String[17];
  MESSAGES[0] = decode("");
  MESSAGES[1] = decode("");
  MESSAGES[2] = decode("");
  MESSAGES[3] = decode("");
  MESSAGES[4] = decode("");
  MESSAGES[5] = decode("");
  MESSAGES[6] = decode("");
  MESSAGES[7] = decode("");
  MESSAGES[8] = decode("");
  MESSAGES[9] = decode("");
  MESSAGES[10] = decode("");
  MESSAGES[11] = decode("");
  MESSAGES[12] = decode("");
  MESSAGES[13] = decode("");
  MESSAGES[14] = decode("");
  MESSAGES[15] = decode("");
  MESSAGES[16] = decode("");
 }

 // reverses the character-wise XOR applied to the stored string constants
 private static String decode(String encoded) {
  char[] chars = encoded.toCharArray();
  for (int i = 0; i < chars.length; i++) {
   int key;
   // The key is chosen by position modulo 5, so the sequence repeats every five characters;
   // positions 2 and 4 share one key. Applying the same XOR twice restores the input, so one
   // routine serves both directions.
   switch (i % 5) {
    case 0:
     key = 119;
     break;
    case 1:
     key = 71;
     break;
    case 2:
     key = 101;
     break;
    case 3:
     key = 53;
     break;
    default:
     key = 101;
     break;
   }
   chars[i] = (char) (chars[i] ^ key);
  }
  // intern returns the JVM's canonical instance, so equal decoded constants share one String.
  return new String(chars).intern();
 }

 /**
  * Defaults to restoring onto the same host with checkFS and resizeFS off; makeSwaps and
  * rebootHost keep their false field defaults until their setters are called.
  */
 public RestoreTask(
  long setID,
  Vector restoreDisks,
  Vector restorePartitions) {
  super();
  this.setID = setID;
  this.restoreDisks = restoreDisks;
  this.restorePartitions = restorePartitions;
  this.toSameHost = true;
  this.checkFS = false;
  this.resizeFS = false;
 }

 @Override
 public String toString() {
  StringBuffer buf = new StringBuffer();
  buf.append(NAME);
  return buf.toString();
 }

 @Override
 public String getTaskName() {
  return NAME;
 }

 @Override
 public String getTaskDescription() {
  return DESCRIPTION;
 }

 @Override
 public int getTaskType() {
  return TYPE;
 }

 @Override
 public boolean needsTaskLock() {
  return true;
 }

 @Override
 public String getClassName() {
  return RestoreTask.class.getName();
 }

 public Vector getRestorePartitions() {
  return restorePartitions;
 }

 public void setRestorePartitions(Vector restorePartitions) {
  this.restorePartitions = restorePartitions;
 }

 @Override
 protected TaskRun cleanupTask() throws ServerException, InterruptedException {
  // No cleanup work is done; the current run is returned unchanged.
  return run;
 }

 @Override
 protected TaskRun executeTask() throws ServerException, InterruptedException {
  // Progress is reported as 0 here and not updated again in this method.
  updateProgress(0);

  // first restore disks / partition tables
  logger.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[8]));
  if (restoreDisks != null && !restoreDisks.isEmpty()) {
   try {
    // Any Exception from this step is passed to fatalError and ends the task before the partition
    // step, so partitions are never restored over a failed partition table.
    restorePartitionTables();
   } catch (Exception e) {
    fatalError(e);
    return run;
   }
  } else {
   logger.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[9]));
  }

  if (restorePartitions != null && !restorePartitions.isEmpty()) {
   try {
    // Only ServerException is caught here; an InterruptedException from the worker leaves
    // executeTask uncaught.
    restorePartitions();
   } catch (ServerException e) {
    fatalError(e);
    return run;
   }
  } else {
   // nothing to do
   logger.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[11]));
  }

  if (restoredMD) {
   try {
    // A failure here is reported through fatalError but execution carries on to the swap and
    // reboot steps.
    waitForMD();
   } catch (ServerException e) {
    fatalError(e);
   }
  }
  // ServerExceptions from makeSwaps and rebootHost are not caught here and propagate out of
  // executeTask.
  if (this.makeSwaps) {
   makeSwaps();
  }

  if (this.rebootHost) {
   rebootHost();
  }

  // setStateFinishedOK is skipped when the run state equals -1; the closing log line is written
  // either way.
  if (run.getRunState()
   != -1) {
   setStateFinishedOK();
  }
  logger.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[10]));

  return run;
 }

 protected void restorePartitionTables() throws ServerException,
  InterruptedException {
  logger.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[7]));
  // The sub-task receives the same target as this task; getAltHostID may be null when the target
  // is given by host name.
  PartRestoreTask partTask =
   new PartRestoreTask(setID, this.restoreDisks);
  partTask.setToSameHost(this.toSameHost, this.getAltHostID(), altHostName);
  // Runs the sub-task on this run's host; its own TaskRun is inspected afterwards to detect
  // failure.
  runSecondaryTask(run.getHost(), partTask);
  if (partTask.getTaskRun().isError()) {
   // The message is the sub-task name followed by a fixed suffix, and executeTask turns it into a
   // fatal error.
   throw new ServerException(partTask.getName() + MESSAGES[6]);
  }
  this.restoredMD = partTask.restoreMD();
  logger.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[5]));
 }

 protected void restorePartitions() throws ServerException,
  InterruptedException {
  logger.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[0]));
  // The worker shares this task's signal and run, so its progress and stop requests are tied to
  // this task run.
  RestoreWorker ru =
   new RestoreWorker(this.getSignal(), run, setID, restorePartitions, passphrase);
  ru.setTarget(this.toSameHost, this.getAltHostID(), this.altHostName);
  ru.setEncryptionFlag(checkFS);
  ru.setCompressionFlag(resizeFS);
  ru.doWork();
  logger.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[1]));
 }

 protected void waitForMD() throws ServerException {
  logger.info(new TaskLog4JMsg(
   run.getTaskRunID(),
   MESSAGES[14]));
  // Sends MESSAGES[13] as a command to the target host, with 0 and null as the remaining
  // arguments.
  SendTaskWorker rv = new SendTaskWorker(
   getSignal(),
   run,
   MESSAGES[13],
   0,
   null);
  rv.setTarget(this.toSameHost, this.getAltHostID(), this.altHostName);
  rv.doWork();
  logger.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[12]));
 }

 protected void makeSwaps() throws ServerException {
  // Hosts whose isMakeSwapable is false only get a warning that includes their host type label.
  if (run.getHost().isMakeSwapable()) {
   logger.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[3]));
   try {
    // The result is cast to Iterable<Partition> without a check, and 5, 0 and Integer.MAX_VALUE
    // are passed through as given.
    Iterable<Partition> parts = (Iterable<Partition>) PeerClientFactory.
     getPeerClientFactory().
     getPartitionPeerClient().
     doGetAllHostEnabledType(
     run.getHost(),
     5,
     0,
     Integer.MAX_VALUE);
    for (Partition p : parts) {
     // One command per partition: for example a mkswap command "mkswap" and device path
     // "/dev/sdb2" give "mkswap /dev/sdb2". A ServerException from any worker stops the loop and
     // skips the remaining partitions.
     SendTaskWorker rv = new SendTaskWorker(
      getSignal(),
      run,
      run.getHost().getMkswapCmd()
      + " " + p.getDevicePath(),
      0,
      null);
     rv.setTarget(this.toSameHost, this.getAltHostID(), this.altHostName);
     rv.doWork();
    }
   } catch (OMNotFoundException nfe) {
    logger.warn(new TaskLog4JMsg(
     run.getTaskRunID(),
     MESSAGES[4]));
   }
  } else {
   logger.warn(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[2]
    + run.getHost().getHostTypeLabel()));
  }
 }

 protected void rebootHost() throws ServerException {
  // Hosts whose isRebootable is false only get a warning with their type label and no command is
  // sent.
  if (run.getHost().isRebootable()) {
   logger.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[15]));
   SendTaskWorker rv = new SendTaskWorker(
    getSignal(),
    run,
    run.getHost().getRebootCmd(),
    0,
    null);
   rv.setTarget(this.toSameHost, this.getAltHostID(), this.altHostName);
   rv.doWork();
  } else {
   logger.warn(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[16]
    + run.getHost().getHostTypeLabel()));
  }
 }

 @Override
 public Object clone() throws CloneNotSupportedException {
  return super.clone();
 }

 @Override
 public long getSetID() {
  return setID;
 }

 @Override
 public int[] getRequiredPermissions() {
  return REQUIRED_PERMISSIONS;
 }

 @Override
 public boolean supportsRecurrenceWhenEncrypted() {
  return false;
 }

 @Override
 public void setPassphrase(String passphrase) {
  this.passphrase = passphrase;
 }

 public Vector getRestoreDisks() {
  return restoreDisks;
 }

 public void setRestoreDisks(Vector restoreDisks) {
  this.restoreDisks = restoreDisks;
 }

 public UUID getAltHostID() {
  // Returns null only after setAltHostID(null); otherwise a new UUID is built from the stored
  // halves on each call.
  if (toIPHostName) {
   return null;
  } else {
   return new UUID(this.altHostIDMost, this.altHostIDLeast);
  }
 }

 /**
  * A null argument only sets the flag and leaves the previously stored halves in place.
  */
 public void setAltHostID(UUID altHostID) {
  if (altHostID != null) {
   this.altHostIDMost = altHostID.getMostSignificantBits();
   this.altHostIDLeast = altHostID.getLeastSignificantBits();
   this.toIPHostName = false;
  } else {
   this.toIPHostName = true;
  }
 }

 public String getAltHostName() {
  return altHostName;
 }

 public void setAltHostName(String altHostName) {
  this.altHostName = altHostName;
 }

 public boolean isToSameHost() {
  return toSameHost;
 }

 public void setToSameHost(boolean toSameHost) {
  this.toSameHost = toSameHost;
 }

 /**
  * Applies the three values in order; passing a null ID switches getAltHostID to return null.
  */
 public void setToSameHost(boolean toSameHost, UUID altHostID, String altHostName) {
  setToSameHost(toSameHost);
  setAltHostID(altHostID);
  setAltHostName(altHostName);
 }

 public boolean isCheckFS() {
  return checkFS;
 }

 public void setCheckFS(boolean checkFS) {
  this.checkFS = checkFS;
 }

 public boolean isResizeFS() {
  return resizeFS;
 }

 public void setResizeFS(boolean resizeFS) {
  this.resizeFS = resizeFS;
 }

 @Override
 public String getPassphrase() {
  return passphrase;
 }

 public boolean isMakeSwaps() {
  return makeSwaps;
 }

 public void setMakeSwaps(boolean makeSwaps) {
  this.makeSwaps = makeSwaps;
 }

 public boolean isRebootHost() {
  return rebootHost;
 }

 public void setRebootHost(boolean rebootHost) {
  this.rebootHost = rebootHost;
 }

}
