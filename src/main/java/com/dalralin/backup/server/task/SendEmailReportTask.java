/*
 * Emails a report of the task runs recorded since this task last ran. executeTask builds a
 * TaskRunFilter for the window from lastRunTime to the current run's start, and loads the matching
 * runs through the peer client. sendReport then builds the body through an EmailReportMsg (HTML or
 * plain text), with optional log messages per run and a per-state summary. sendEmail delivers the
 * message on a SenderThread, which the task polls so a cancellation can close the mail transport.
 * After a successful send, lastRunTime moves forward and is saved through the ScheduledTask, so
 * the next report starts where this one ended.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.EmailReportMsg;
import com.dalralin.backup.server.task.util.HtmlEmailReportMsg;
import com.dalralin.backup.server.task.util.PlainTextEmailReportMsg;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;

public class SendEmailReportTask extends Task {
    private static Logger logger = Logger.getLogger(SendEmailReportTask.class.getName());
    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;
    public static final String NAME = xorDecodeString(toXorChars(""));
    public static final String DESCRIPTION = xorDecodeString(
            toXorChars(""));

    public static final int TYPE = 0;
    public static final int[] REQUIRED_PERMISSIONS = new int[]{-1};
    public static final int DEFAULT_SMTP_PORT = 25;

    static {
        // The cast requires the platform default command map to be a MailcapCommandMap; four
        // mailcap entries are added to it, and it is then set back as the default so mail parts
        // created later use them.
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mc.addMailcap(xorDecodeString(
                toXorChars("")));
        mc.addMailcap(xorDecodeString(
                toXorChars("")));
        mc.addMailcap(xorDecodeString(toXorChars("")));
        mc.addMailcap(xorDecodeString(
                toXorChars("")));
        CommandMap.setDefaultCommandMap(mc);

    }

    private String fromEmailAddress = null;
    private String emailAddresses[] = null;
    private boolean sendEmailEvenIfNoNotifications;
    private boolean isHtmlEmail;
    private String smtpHost;
    private int smtpPort;
    private boolean smtpAuthRequired;
    private String smtpUsername;
    private String smtpPassword;
    /**
     * Run states used both as a query filter and as the keys pre-seeded in the summary counts.
     */
    private int[] runStates;
    private String[] taskTypes;
    /**
     * When null or empty, no log messages are fetched for the reported runs.
     */
    private int[] logLevels;

    /**
     * Start of the next report window, in epoch milliseconds; persisted with the task through the
     * ScheduledTask.
     */
    private long lastRunTime;
    /**
     * Rebuilt on every execution by generateTaskRunFilter and not serialized with the task.
     */
    protected transient TaskRunFilter filter;

    /**
     * Maps run state to a Long count for the current report; reset by initRunStateCountMap at the
     * start of each sendReport.
     */
    protected transient HashMap runStateCountMap;


    public SendEmailReportTask() {
        super();

        // The field has no initializer, so unless super() has set it, it is zero here and the
        // first window starts at construction time.
        if (lastRunTime < 1) {
            lastRunTime = System.currentTimeMillis();
        }
    }

    @Override
    protected TaskRun executeTask() throws ServerException, InterruptedException {
        run.updateProgress(-99);
        logger.info(new TaskLog4JMsg(run.getTaskRunID(), xorDecodeString(toXorChars(""))));
        // The filter must exist before the query below, and again later when the debug section and
        // the sent-message log read its description.
        generateTaskRunFilter();

        Records records = null;

        try {
            records = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetByTaskRunFilter(filter,
                    0, Integer.MAX_VALUE);
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), xorDecodeString(toXorChars(""))
                    + records.size() + xorDecodeString(
                    toXorChars(""))));
        } catch (OMNotFoundException onf) {
            // A not-found result leaves records null, which sendReport treats as an empty list.
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), xorDecodeString(
                    toXorChars(""))));
        }

        signal.checkInterrupt();

        sendReport(records);
        // Updated only after sendReport returns normally; if sending throws, lastRunTime keeps its
        // old value, so the next run reports the same window again.
        lastRunTime = run.getTimeStarted().getTime();
        ScheduledTask scheduler = run.getScheduledTask();

        if (scheduler != null) {
            // The task is stored back on the scheduler so that the saved copy carries the new
            // lastRunTime.
            scheduler.setTask(this);
            scheduler.save();
        }

        if (run.getRunState() != -1) {
            setStateFinishedOK();
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), xorDecodeString(toXorChars(""))));
        }

        return this.run;
    }

    /**
     * Generates the task run filter, which is just used to query the DB for task runs.
     */
    public void generateTaskRunFilter() {
        // The window runs from lastRunTime to this run's start time, so consecutive runs cover
        // adjacent periods; the filter also restricts results to the configured run states and
        // task types.
        filter = new TaskRunFilter();
        filter.setPeriodType(7);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastRunTime);
        filter.setFromDate(calendar.getTime());
        filter.setToDate(run.getTimeStarted());
        filter.setUseExactDateRange(true);

        filter.setTaskRunStates(runStates);
        filter.setTaskTypes(taskTypes);
    }

    /**
     * Generates the default email subject. If the scheduled task name can be read, it is added to the email
     * subject.
     */
    public String generateEmailSubject() {
        // An OMException while reading the name is ignored, so the subject then holds only the
        // prefix, a space and the formatted start time.
        String scheduledTaskName = null;
        try {
            if (run.getScheduledTask() != null) {
                scheduledTaskName = run.getScheduledTask().getScheduledTaskName();
            }
        } catch (OMException e) {
        }
        return xorDecodeString(toXorChars(""))
                + (scheduledTaskName != null ? "" + scheduledTaskName + "" : "")
                + " "
                + DateFormats.getDateTimeFormat().format(run.getTimeStarted());
    }

    protected void initializeEmail(Email email) throws EmailException, ServerException {
        // The sender is set before the recipient check, so a missing recipient list fails after
        // the from and subject are already set on the email.
        email.setFrom(fromEmailAddress, xorDecodeString(toXorChars("")));

        email.setSubject(generateEmailSubject());

        if (emailAddresses == null || emailAddresses.length < 1) {
            throw new ServerException(xorDecodeString(toXorChars("")));
        }

        // Each address is trimmed, and entries that are empty after trimming are skipped.
        for (String address : emailAddresses) {
            if (!address.trim().isEmpty()) {
                email.addTo(address.trim());
            }
        }

        email.setHostName(smtpHost);
        // getSmtpPort replaces a zero or negative port with 25.
        email.setSmtpPort(getSmtpPort());

        if (smtpAuthRequired) {
            // The username is checked before the password, so when both are missing the username
            // error is the one reported.
            if (smtpUsername == null) {
                throw new ServerException(xorDecodeString(toXorChars("")));
            } else if (smtpPassword == null) {
                throw new ServerException(xorDecodeString(
                        toXorChars("")));
            } else {
                email.setAuthentication(smtpUsername, smtpPassword);
            }
        }
        email.getMailSession().getProperties().setProperty(xorDecodeString(
                toXorChars("")), xorDecodeString(toXorChars("")));
    }

    /**
     * Every configured state starts at 0L, so the summary can list states that had no runs; a
     * duplicate state in runStates collapses into one key.
     */
    protected void initRunStateCountMap() {
        runStateCountMap = new HashMap();
        for (int state : runStates) {
            runStateCountMap.put(state, 0L);
        }
    }

    /**
     * A state absent from the map starts from zero; for example, with {2=0}, two calls for state 2
     * leave {2=2}, and one call for state 5 adds {5=1}.
     */
    protected void incrementCountForRunState(int state) {
        long count = 0L;
        if (runStateCountMap.get(state) != null) {
            count = (Long) runStateCountMap.get(state);
        }
        runStateCountMap.put(state, count + 1);
    }

    public void sendReport(Records records) throws ServerException, InterruptedException {
        long errorTaskLogMsgs = 0;
        initRunStateCountMap();
        if (records == null) {
            records = new Records();
        }

        // With no runs and sendEmailEvenIfNoNotifications false, the method returns without
        // creating or sending any email.
        if (records.isEmpty() && !sendEmailEvenIfNoNotifications) {
            logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), xorDecodeString(
                    toXorChars(""))));
            return;
        }

        Email email = null;
        EmailReportMsg emailReportMsg = null;
        // The Email and the EmailReportMsg must match, since the HTML formatter receives the same
        // HtmlEmail and later copies the finished body into it.
        if (isHtmlEmail) {
            email = new HtmlEmail();
            emailReportMsg = new HtmlEmailReportMsg((HtmlEmail) email, run.getTaskRunID());
        } else {
            email = new SimpleEmail();
            emailReportMsg = new PlainTextEmailReportMsg(email);

        }

        try {
            initializeEmail(email);

            StringBuffer tr = new StringBuffer();

            String tmpMsg = null;

            if (!records.isEmpty()) {
                tr.append(emailReportMsg.getStartTaskListString());
                Iterator it = records.iterator();
                while (it.hasNext()) {
                    // Checked once per run, so a cancellation stops the report even while a long
                    // list is being formatted.
                    signal.checkInterrupt();
                    TaskRun tmpRun = (TaskRun) it.next();
                    // The count is updated before formatting, so every run in records is counted
                    // whether or not its log messages load.
                    incrementCountForRunState(tmpRun.getRunState());

                    tr.append(emailReportMsg.taskRunToString(tmpRun));

                    try {

                        if (logLevels != null && logLevels.length > 0) {
                            tr.append(emailReportMsg.taskLogMessagesToString(PeerClientFactory.getPeerClientFactory()
                                    .getTaskRunPeerClient().doGetTaskLogMsgsByLevels(tmpRun.getTaskRunID(), logLevels,
                                            false)));
                        }
                    } catch (OMException omex) {
                        // A failed log lookup affects only this run: a placeholder goes into the
                        // body, the count grows and the loop continues with the next run.
                        ++errorTaskLogMsgs;
                        tr.append(emailReportMsg.getErrorGettingTaskLogMessagesString());
                        logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), xorDecodeString(toXorChars(""))
                                + tmpRun.getTaskRunID() + xorDecodeString(
                                toXorChars("")) + omex.getMessage()).toString(), omex);
                    }
                }
                tr.append(emailReportMsg.getEndTaskListString());
            }

            if (errorTaskLogMsgs > 0) {
                logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(),
                        xorDecodeString(toXorChars("")) + errorTaskLogMsgs
                                + xorDecodeString(toXorChars(""))));
            }

            if (logger.isDebugEnabled()) {
                tr.append(emailReportMsg.getNewLine());
                tr.append(emailReportMsg.getNewLine());
                tr.append("").append(filter.getDescriptionString())
                        .append("");

            }

            // The summary needs the final counts, so it is inserted after the loop; the two
            // inserts at index 0 give the order: start text, summary, task list, debug section,
            // end text.
            tr.insert(0, emailReportMsg.getReportSummaryString(records.size(), runStateCountMap, runStates));
            tr.insert(0, emailReportMsg.getStartMsgString());
            tr.append(emailReportMsg.getEndMsgString());

            emailReportMsg.copyEmailReportMsgToEmail(tr.toString());

            sendEmail(email);
        } catch (EmailException ex) {
            // An EmailException from building or sending the email is rethrown as a
            // ServerException with the cause kept.
            throw new ServerException(
                    xorDecodeString(toXorChars("")) + getUsefulMessage(ex) + "", ex);
        }

        logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), xorDecodeString(
                toXorChars("")) + records.size() + xorDecodeString(
                toXorChars(""))));
    }


    /**
     * Send the email. This is done in another thread so that it can be interrupted and then closed if needed.
     */
    private void sendEmail(Email emailToSend) throws InterruptedException, EmailException {
        // Delivery runs on its own thread, so this thread stays free to check for cancellation
        // while the send blocks.
        SenderThread t = new SenderThread();
        t.setName(xorDecodeString(toXorChars("")) + run.getTaskRunID());

        // The thread object is the monitor SenderThread notifies when it finishes, which ends the
        // one-second wait early.
        final Object TIMER_LOCK = t;

        t.emailToSend = emailToSend;
        t.start();

        try {
            while (t.isAlive()) {
                // The loop leaves through this check when the task is cancelled; otherwise it ends
                // once the sender thread has finished.
                signal.checkInterrupt();
                synchronized (TIMER_LOCK) {
                    try {
                        TIMER_LOCK.wait(1000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } catch (InterruptedException ex) {
            try {
                // Closing the transport is meant to end a send that is still in progress before
                // the InterruptedException is rethrown.
                emailToSend.getMailSession().getTransport().close();
                logger.fatal(xorDecodeString(
                        toXorChars("")));
            } catch (EmailException eex) {
                logger.fatal(xorDecodeString(
                        toXorChars("")), eex);
            } catch (NoSuchProviderException eex) {
                logger.fatal(xorDecodeString(
                        toXorChars("")), eex);
            } catch (MessagingException eex) {
                logger.fatal(xorDecodeString(
                        toXorChars("")), eex);
            }
            throw ex;
        } finally {
            // An exception recorded by the sender thread is rethrown on the calling thread, so
            // send failures reach sendReport as an EmailException or a RuntimeException.
            if (t.emailException != null) {
                throw t.emailException;
            } else if (t.runtimeException != null) {
                throw t.runtimeException;
            }
        }

        if (t.messageID != null) {
            logger.info(new TaskLog4JMsg(run.getTaskRunID(),
                    xorDecodeString(toXorChars(""))
                            + t.messageID
                            + xorDecodeString(
                            toXorChars("")) + filter.getDescriptionString()).toString());
        }
    }

    /**
     * The fields are written before start() and read after isAlive() returns false; both give the
     * Java memory model ordering needed for one thread to see the other's writes.
     */
    private static class SenderThread extends Thread {
        Email emailToSend;
        String messageID;
        EmailException emailException;
        RuntimeException runtimeException;

        @Override
        public void run() {
            try {
                messageID = emailToSend.send();
            } catch (EmailException ex) {
                emailException = ex;
            } catch (RuntimeException ex) {
                runtimeException = ex;
            }

            // Wakes the polling loop in sendEmail right away instead of letting it wait out its
            // one-second timeout.
            synchronized (this) {
                notifyAll();
            }
        }
    }

    @Override
    protected TaskRun cleanupTask() throws ServerException, InterruptedException {
        // Do Nothing
        return this.run;
    }

    @Override
    public String toString() {
        // Reflects the fields declared from this class up to Task, and leaves out smtpPassword so
        // it does not appear in the output.
        return new ReflectionToStringBuilder(this, null, null, Task.class, false)
                .setExcludeFieldNames(new String[]{"smtpPassword"}).toString();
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
    public String getClassName() {
        return SendEmailReportTask.class.getName();
    }

    @Override
    public int getTaskType() {
        return TYPE;
    }

    @Override
    public boolean needsTaskLock() {
        return false;
    }

    @Override
    public int[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }


    public String[] getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(String[] emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    public String getFromEmailAddress() {
        return fromEmailAddress;
    }

    public void setFromEmailAddress(String fromEmailAddress) {
        this.fromEmailAddress = fromEmailAddress;
    }



    public long getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }


    public int[] getRunStates() {
        return runStates;
    }

    public void setRunStates(int[] runStates) {
        this.runStates = runStates;
    }

    public boolean isSendEmailEvenIfNoNotifications() {
        return sendEmailEvenIfNoNotifications;
    }

    public void setSendEmailEvenIfNoNotifications(boolean sendEmailEvenIfNoNotifications) {
        this.sendEmailEvenIfNoNotifications = sendEmailEvenIfNoNotifications;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    /**
     * Lazily normalizes the stored port: a value of zero or below is replaced by 25 and kept, so
     * later reads need no check.
     */
    public int getSmtpPort() {
        if (smtpPort <= 0) {
            smtpPort = DEFAULT_SMTP_PORT;
        }

        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        // setSmtpPort(0) or setSmtpPort(-1) stores 25.
        if (smtpPort <= 0) {
            smtpPort = DEFAULT_SMTP_PORT;
        }

        this.smtpPort = smtpPort;
    }

    public String[] getTaskTypes() {
        return taskTypes;
    }

    public void setTaskTypes(String[] taskTypes) {
        this.taskTypes = taskTypes;
    }

    public boolean isSmtpAuthRequired() {
        return smtpAuthRequired;
    }

    public void setSmtpAuthRequired(boolean smtpAuthRequired) {
        this.smtpAuthRequired = smtpAuthRequired;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public String getSmtpUsername() {
        return smtpUsername;
    }

    public void setSmtpUsername(String smtpUsername) {
        this.smtpUsername = smtpUsername;
    }

    public int[] getLogLevels() {
        return logLevels;
    }

    public void setLogLevels(int[] logLevels) {
        this.logLevels = logLevels;
    }

    @Override
    public boolean isSystemTask() {
        return true;
    }

    @Override
    public boolean isDeletableTask() {
        return true;
    }

    public boolean isHtmlEmail() {
        return isHtmlEmail;
    }

    public void setHtmlEmail(boolean isHtmlEmail) {
        this.isHtmlEmail = isHtmlEmail;
    }

    /**
     * Returns the characters of s; a single-character string also has its one character XORed with
     * '6' before it is returned.
     */
    private static char[] toXorChars(String s) {
        char[] ca = s.toCharArray();
        // only a single-character string gets its first character masked
        if (ca.length == 1) {
            ca[0] = (char) (ca[0] ^ '6');
        }

        return ca;
    }

    /**
     * Each character is XORed in place with one of five fixed keys, chosen by its index modulo 5,
     * so the caller's array is changed. The result is interned, so equal results share one String
     * instance.
     */
    private static String xorDecodeString(char[] ca) {
        int key = 0;
        for (int i = 0; i < ca.length; ++i) {
            switch (i % 5) {
                case 0:
                    key = 0x45;
                    break;
                case 1:
                    key = 0x29;
                    break;
                case 2:
                    key = 0x2f;
                    break;
                case 3:
                    key = 0x11;
                    break;
                default:
                    key = 0x36;
            }
            ca[i] = (char) (ca[i] ^ key);
        }

        return new String(ca).intern();
    }

}
