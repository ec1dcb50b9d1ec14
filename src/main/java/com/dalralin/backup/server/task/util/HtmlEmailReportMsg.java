/*
 * Renders the report as HTML. Runs go in a five-column table (state, host, task, start, end), each
 * followed by one spanning row per log message, and a summary paragraph gives the counts, all
 * wrapped in html and body tags. Every piece of data goes through escape, so text from runs and
 * logs shows as text rather than acting as markup. copyEmailReportMsgToEmail sets the final string
 * as the HtmlEmail's HTML body.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

/** The task run report as an HTML table. */
public class HtmlEmailReportMsg implements EmailReportMsg {
	private HtmlEmail email;

	public HtmlEmailReportMsg(HtmlEmail email, long taskRunID) {
		this.email = email;
	}

	public String getStartMsgString() {
		return "<html><body>";
	}

	public String getEndMsgString() {
		return "</body></html>";
	}

	public String getStartTaskListString() {
		return "<table border=\"1\"><tr><th>State</th><th>Host</th><th>Task</th><th>Started</th><th>Ended</th></tr>";
	}

	public String getEndTaskListString() {
		return "</table>";
	}

	public String getNewLine() {
		return "<br>";
	}

	public String getErrorGettingTaskLogMessagesString() {
		return "<tr><td colspan=\"5\">The log messages of this task run could not be read.</td></tr>";
	}

	public String getReportSummaryString(long numberOfTasks, HashMap runStateCounts, int[] runStates) {
		StringBuffer sb = new StringBuffer();
		sb.append("<p>Task runs: ").append(numberOfTasks);
		for (int runState : runStates) {
			// Counts are looked up with the int state autoboxed to an Integer, so runStateCounts
			// must be keyed by Integer. A state missing from the map prints as null.
			sb.append(getNewLine()).append(escape(StringUtils.capitalize(TaskRun.runStateToString(runState))))
					.append(": ").append(runStateCounts.get(runState));
		}
		sb.append("</p>");
		return sb.toString();
	}

	public String taskRunToString(TaskRun taskRun) {
		StringBuffer sb = new StringBuffer("<tr>");
		cell(sb, StringUtils.capitalize(taskRun.getRunStateString()));
		// A run without a host ID gets an empty cell. If loading the host throws OMException, the
		// ID is shown in place of the name, so a failed lookup never drops the row.
		if (taskRun.getHostID() == null) {
			cell(sb, "");
		} else {
			try {
				cell(sb, taskRun.getHost().getHostName());
			} catch (OMException e) {
				cell(sb, String.valueOf(taskRun.getHostID()));
			}
		}
		cell(sb, taskRun.getTaskName());
		// Times are shown in the string form their own values give, and a run with no end time
		// shows running.
		cell(sb, String.valueOf(taskRun.getTimeStarted()));
		cell(sb, taskRun.getTimeEnded() == null ? "running" : String.valueOf(taskRun.getTimeEnded()));
		return sb.append("</tr>").toString();
	}

	public String taskLogMessagesToString(Collection messages) {
		StringBuffer sb = new StringBuffer();
		// A null collection gives an empty string, so no message rows are added.
		if (messages != null) {
			for (Iterator i = messages.iterator(); i.hasNext();) {
				TaskLogMsg taskLogMsg = (TaskLogMsg) i.next();
				// The first cell is left empty and the text spans the other four, so messages sit
				// under the run above them. The level is capitalized, so a level whose string is
				// error shows as Error.
				sb.append("<tr><td></td><td colspan=\"4\">")
						.append(escape(StringUtils.capitalize(taskLogMsg.getLevel().toString()))).append(": ")
						.append(escape(taskLogMsg.getMsg())).append("</td></tr>");
			}
		}
		return sb.toString();
	}

	public void copyEmailReportMsgToEmail(String emailMsg) throws EmailException {
		email.setHtmlMsg(emailMsg);
	}

	private static void cell(StringBuffer sb, String text) {
		sb.append("<td>").append(escape(text)).append("</td>");
	}

	private static String escape(String text) {
		// escapeHtml turns characters such as < and & into entities. A null text gives null, which
		// append then prints as null.
		return StringEscapeUtils.escapeHtml(text);
	}
}
