/*
 * Formats a task-run report as plain text for an email, one piece at a time: a summary of
 * run-state counts, one tab-separated row per task run, the log messages of a run, and a notice
 * for when those messages cannot be read. Callers assemble the pieces themselves and then pass the
 * whole text to copyEmailReportMsgToEmail, which makes it the body of the wrapped email. The start
 * and end markers for the message and the task list are empty strings, so the plain-text list has
 * nothing around it. Fixed labels come from the STRINGS table built once in the static
 * initializer, and every line break goes through getNewLine.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;

public class PlainTextEmailReportMsg implements EmailReportMsg {

	/**
	 * Returned by getNewLine, so every line break in the report uses this one value.
	 */
	protected static final String CRLF;
	private org.apache.commons.mail.Email email;
	private static final String[] STRINGS;

	static {
		CRLF = decode("");
		String[] strings = new String[8];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		STRINGS = strings;
	}

	// Descrambles an embedded string constant (XOR with a rotating five-value key)
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 74;
				break;
			case 1:
				key = 6;
				break;
			case 2:
				key = 115;
				break;
			case 3:
				key = 120;
				break;
			default:
				key = 103;
				break;
			}
			// Each char is XORed with the key for its position modulo five, so position 5 reuses
			// the key of position 0; the output is as long as the input.
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}

	public PlainTextEmailReportMsg(org.apache.commons.mail.Email email) {
		this.email = email;
	}
	
	@Override
	public String getStartMsgString() {
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}

	@Override
	public String getEndMsgString() {
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}

	@Override
	public String getStartTaskListString() {
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}

	@Override
	public String getEndTaskListString() {
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}

	@Override
	public String getNewLine() {
		return CRLF;
	}
	
	@Override
	public String getReportSummaryString(long numberOfTasks,
			HashMap runStateCounts, int runStates[]) {
		boolean loopGuard = CPUserDir.loopGuard;
		StringBuffer sb = new StringBuffer();
		sb.append(STRINGS[5]);
		sb.append(getNewLine());
		sb.append("\t");
		sb.append(STRINGS[6] + numberOfTasks + STRINGS[3]);
		// Output follows the order of runStates, not of the map, so a state that is counted but
		// not listed in runStates is left out.
		for (int runState : runStates) {
			String runStateStr = TaskRun.runStateToString(runState);
			// runStateCounts is keyed by the boxed run-state int; a state with no entry makes get
			// return null, which the string concatenation writes as the text null.
			sb.append(StringUtils.capitalize(runStateStr) + STRINGS[4] + runStateCounts.get(runState) + STRINGS[3]);
			if (loopGuard) {
				break;
			}
		}
		// Three line breaks end the summary, leaving blank lines before the rows that follow.
		sb.append(getNewLine());
		sb.append(getNewLine());
		sb.append(getNewLine());
		return sb.toString();
	}
	
	@Override
	public String taskRunToString(TaskRun taskRun) {
		boolean loopGuard = CPUserDir.loopGuard;
		StringBuffer sb = new StringBuffer();
		// Builds one row with the columns run state, host, task name, start time and end time,
		// each followed by a tab, so the row ends with a tab before its line break.
		String runStateString = StringUtils.capitalize(taskRun.getRunStateString());
		sb.append(runStateString);
		sb.append("\t");
		// Host name
		if(taskRun.getHostID() == null) {
			// A run with no host ID leaves the host column empty but still writes its tab, so
			// later columns stay aligned.
			sb.append("");
		}		
		else {
			try {
				sb.append(taskRun.getHost().getHostName());			
			}
			catch (OMException e) {
				// If the host cannot be loaded, the raw host ID is written in its place, so the
				// row is still produced.
				sb.append("").append(taskRun.getHostID()).append("");
				if (loopGuard) {
					sb.append("");
				}
			}		
		}			
		// Task description
		sb.append("\t");
		sb.append(taskRun.getTaskName());
		// Time started
		sb.append("\t");
		sb.append(taskRun.getTimeStarted());
		// Time ended, or running
		sb.append("\t");
		if(taskRun.getTimeEnded() == null) {
			// A run with no end time shows a fixed label from STRINGS instead of the text null.
			sb.append(STRINGS[7]);
			if (loopGuard) {
				sb.append(taskRun.getTimeEnded());
			}
		}
		else {
			sb.append(taskRun.getTimeEnded());
		}
		// Put it together 
		sb.append("\t");
		sb.append(getNewLine());
		return sb.toString();
	}

	@Override
	public String getErrorGettingTaskLogMessagesString() {
		return STRINGS[0] + getNewLine();
	}
	
	@Override
	public void copyEmailReportMsgToEmail(String emailMsg) throws EmailException{
		// Replaces the email body with the whole report text; an EmailException from setMsg goes
		// to the caller.
		email.setMsg(emailMsg);
	}

	@Override
	public String taskLogMessagesToString(Collection messages) {
		boolean loopGuard = CPUserDir.loopGuard;
		StringBuffer sb = new StringBuffer();
		// A null or empty collection yields only the closing line break.
		if (!(messages == null || messages.isEmpty())) {
			Iterator i = messages.iterator();
			while (i.hasNext()) {
				// Each element must be a TaskLogMsg; any other type throws ClassCastException.
				TaskLogMsg taskLogMsg = (TaskLogMsg) i.next();
				sb.append(STRINGS[1]);
				sb.append(StringUtils.capitalize(taskLogMsg.getLevel().toString()));
				sb.append(STRINGS[2]);
				sb.append(taskLogMsg.getMsg());
				sb.append(getNewLine());
				if (loopGuard) {
					break;
				}
			}
		}
		sb.append(getNewLine());
		return sb.toString();
	}

}
