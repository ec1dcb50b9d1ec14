/*
 * Each method returns one piece of the report text, in the markup its implementation chooses.
 * copyEmailReportMsgToEmail puts a finished text into the e-mail, and may fail with the mail
 * library's EmailException.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.om.TaskRun;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.mail.EmailException;

/** Formats the parts of the task run report e-mail. */
public interface EmailReportMsg {
	String getStartMsgString();

	String getEndMsgString();

	String getStartTaskListString();

	String getEndTaskListString();

	String getNewLine();

	String getErrorGettingTaskLogMessagesString();

	/**
	 * runStates lists the states to report in order, and runStateCounts holds the count for each
	 * of them.
	 */
	String getReportSummaryString(long numberOfTasks, HashMap runStateCounts, int[] runStates);

	String taskRunToString(TaskRun taskRun);

	String taskLogMessagesToString(Collection messages);

	void copyEmailReportMsgToEmail(String emailMsg) throws EmailException;
}
