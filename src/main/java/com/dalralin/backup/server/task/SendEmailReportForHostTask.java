/*
 * Builds the parent's task run filter first, then narrows it to the host of the run, so the report
 * covers that one host only.
 */
package com.dalralin.backup.server.task;

/** The e-mail report of the task runs of one host. */
public class SendEmailReportForHostTask extends SendEmailReportTask {
	private static final long serialVersionUID = 1L;

	public void generateTaskRunFilter() {
		super.generateTaskRunFilter();
		filter.setHostID(run.getHostID());
	}

	public String getClassName() {
		return SendEmailReportForHostTask.class.getName();
	}
}
