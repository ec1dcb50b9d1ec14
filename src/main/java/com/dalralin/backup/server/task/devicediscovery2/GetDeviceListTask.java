package com.dalralin.backup.server.task.devicediscovery2;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.devicediscovery2.Device2;
import com.dalralin.backup.server.task.worker.devicediscovery2.DeviceDiscoveryWorker;
import com.dalralin.util.ServerException;

import java.util.Iterator;

import org.apache.log4j.Logger;

/** Asks the host's agent for its devices (DeviceDiscoveryWorker) and logs each one in the task run. */
public class GetDeviceListTask extends Task {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(GetDeviceListTask.class.getName());

	public static final String NAME = "Device List";

	protected String altHostname;

	public void setAltHostname(String altHostname) {
		this.altHostname = altHostname;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		DeviceDiscoveryWorker worker = new DeviceDiscoveryWorker(getSignal(), run);
		if (altHostname != null)
			worker.setHostName(altHostname);
		try {
			worker.doWork();
		} catch (ServerException e) {
			taskError(e);
			return run;
		}
		for (Iterator it = worker.getDevices().iterator(); it.hasNext();) {
			Device2 device = (Device2) it.next();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), device.getDevicePath() + " " + device.getDeviceType() + " "
					+ device.getContentType() + " " + device.getSizeInBytes()));
		}
		setStateFinishedOK();
		return run;
	}

	protected TaskRun cleanupTask() {
		return run;
	}

	public String toString() {
		return NAME;
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return NAME;
	}

	public String getClassName() {
		return GetDeviceListTask.class.getName();
	}

	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		return new int[] { 0 };
	}
}
