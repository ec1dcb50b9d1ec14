/*
 * Gives tasks a retry schedule that is kept in their run's ScheduledTask and in the crontab.
 * rescheduleForLater stretches the recurrence interval by a factor of 1.5, capped at one day in
 * minutes. It moves the start that far ahead, saves the task and interrupts the cron daemon.
 * removeScheduledTask disables, detaches and deletes the scheduled task, and runFirstTime creates
 * and registers one. Each method relies on the inherited run; the first two log OM or cron
 * failures instead of throwing them.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.web.WebException;

import edu.columbia.cpl.Duration;
import edu.columbia.cpl.Recurrence;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.log4j.Logger;

public abstract class RetryingTask extends Task implements Serializable {

 private static final long serialVersionUID = 1L;
 private static Logger logger = Logger.getLogger(RetryingTask.class.getName());
 /**
  * Upper bound, in minutes, for the retry interval computed in rescheduleForLater.
  */
 private static final int MAXIMUM_MINUTELY_INTERVAL = 1440;
 private static final double INTERVAL_INCREASE_FACTOR = 1.5;

 /**
  * Worked values: an interval of 4 becomes 6 and 10 becomes 15. An interval of 1 gives (int) 1.5 =
  * 1, which is bumped to 2, and 0 is first raised to 1 so it also gives 2. 1000 gives 1500, cut to
  * 1440, and 1440 stays at 1440.
  */
 public void rescheduleForLater() {
  try {
   ScheduledTask st = run.getScheduledTask();
   Recurrence recurrence = st.getRecurrence();
   recurrence.setFrequency(1);
   int retryMin = recurrence.getInterval();
   // Guards against a zero or negative stored interval, which would otherwise never grow.
   if (retryMin < 1) {
    retryMin = 1;
   }
   int inc = (int) (INTERVAL_INCREASE_FACTOR * retryMin);
   // Truncation can leave the product equal to the input for small intervals, so at least one
   // minute is added.
   if (inc <= retryMin) {
    inc = retryMin + 1;
   }
   if (inc > MAXIMUM_MINUTELY_INTERVAL) {
    inc = MAXIMUM_MINUTELY_INTERVAL;
   }
   recurrence.setInterval(inc);
   // The next start is now plus the new interval, so the first retry waits exactly inc minutes.
   Calendar start = Calendar.getInstance();
   start.add(Calendar.MINUTE, inc);
   recurrence.setDtStart(start);
   recurrence.setDuration(new Duration(0, 0, 1));
   st.setRecurrence(recurrence);
   st.save();
   // interrupt the cron daemon
   CrontabClientFactory.getCrontabClient().interruptCronDaemon();
   logger.info(new TaskLog4JMsg(run.getTaskRunID(),
    MESSAGES[3] + inc + MESSAGES[1]));
  } catch (OMException e) {
   logger.error(new TaskLog4JMsg(run.getTaskRunID(),
    MESSAGES[2] + e.getMessage()), e);
  } catch (CronException e) {
   logger.error(new TaskLog4JMsg(run.getTaskRunID(),
    MESSAGES[2] + e.getMessage()), e);
  }
 }

 /**
  * The task is disabled and saved first, then detached from the run before its task runs and the
  * task itself are deleted; an OMException at any step is logged and the later steps are skipped.
  */
 public void removeScheduledTask() {
  try {
   ScheduledTask st = run.getScheduledTask();
   st.setEnabled(false);
   st.save();
   run.setScheduledTask(null);
   PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().
    doRemoveAllFromScheduledTask(st);
   PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(st);
  } catch (OMException e) {
   logger.error(new TaskLog4JMsg(run.getTaskRunID(),
    MESSAGES[0]), e);
  }
 }

 /**
  * Saves a new enabled ScheduledTask for host h whose recurrence has frequency 7, then registers
  * it with the crontab client; each failure is rethrown as a WebException with its own message.
  */
 public void runFirstTime(Host h) throws WebException {
  Recurrence r;
  r = new Recurrence();
  r.setFrequency(7);
  ScheduledTask st = new ScheduledTask(
   MESSAGES[6], h, this,
   r,
   true);
  try {
   st.save();
  } catch (OMException e) {
   throw new WebException(MESSAGES[4], e);
  }
  try {
   String pphrase = null;
   // Only TaskForSet tasks supply a passphrase; all others register with null.
   if (this instanceof TaskForSet) {
    pphrase = ((TaskForSet) this).getPassphrase();
   }
   CrontabClientFactory.getCrontabClient().newTask(h, this,
    st, st.getLastEditedBy(), pphrase);
  } catch (CronException e) {
   throw new WebException(MESSAGES[5], e);
  }
 }

 private static final String[] MESSAGES;
 static {
  MESSAGES = new String[7];
  MESSAGES[0] = decode("");
  MESSAGES[1] = decode("");
  MESSAGES[2] = decode("");
  MESSAGES[3] = decode("");
  MESSAGES[4] = decode("");
  MESSAGES[5] = decode("");
  MESSAGES[6] = decode("");
 }

 // reverses the character-wise XOR applied to the stored string constants
 private static String decode(String encoded) {
  char[] chars = encoded.toCharArray();
  for (int i = 0; i < chars.length; i++) {
   int key;
   switch (i % 5) {
    case 0:
     key = 111;
     break;
    case 1:
     key = 16;
     break;
    case 2:
     key = 39;
     break;
    case 3:
     key = 79;
     break;
    default:
     key = 25;
     break;
   }
   chars[i] = (char) (chars[i] ^ key);
  }
  return new String(chars).intern();
 }

}
