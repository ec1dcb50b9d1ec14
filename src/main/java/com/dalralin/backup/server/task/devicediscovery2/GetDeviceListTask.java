/*
 * Runs a DeviceDiscoveryWorker under this task's signal and run, optionally under another host
 * name, and logs one line per device found. If the worker fails and reports the agent too old, the
 * partition list is fetched instead and converted to the same device type. Any other failure ends
 * the run through taskError, and the run finishes OK once every device is logged.
 */
package com.dalralin.backup.server.task.devicediscovery2;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.GetPartitionsListData;
import com.dalralin.backup.server.task.worker.GetPartitionsListWorker;
import com.dalralin.backup.server.task.worker.devicediscovery2.Device2;
import com.dalralin.backup.server.task.worker.devicediscovery2.Device2Converter;
import com.dalralin.backup.server.task.worker.devicediscovery2.DeviceDiscoveryWorker;
import com.dalralin.util.ServerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Asks the host's agent for its devices (DeviceDiscoveryWorker) and logs each one in the task run. An agent too old
 * for device discovery is asked for its partition list instead, converted to devices.
 */
public class GetDeviceListTask extends Task {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(GetDeviceListTask.class.getName());

	public static final String NAME = "Device List";

	/**
	 * Null by default. When set, the discovery worker is pointed at this host name; the partition
	 * worker is always handed it, null or not.
	 */
	protected String altHostname;

	public void setAltHostname(String altHostname) {
		this.altHostname = altHostname;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		DeviceDiscoveryWorker worker = new DeviceDiscoveryWorker(getSignal(), run);
		if (altHostname != null)
			worker.setHostName(altHostname);
		List devices;
		try {
			worker.doWork();
			devices = worker.getDevices();
		} catch (ServerException e) {
			// Read after the failure to tell an old agent from a real error; only the old-agent
			// case falls back.
			if (!worker.isAgentTooOld()) {
				taskError(e);
				return run;
			}
			GetPartitionsListWorker partitionsWorker = new GetPartitionsListWorker(getSignal(), run, run.getHost(), new Vector());
			partitionsWorker.setAltHostName(altHostname);
			// Errors from the fallback are not caught here and leave executeTask as exceptions.
			devices = listPartitions(partitionsWorker);
		}
		for (Iterator it = devices.iterator(); it.hasNext();) {
			Device2 device = (Device2) it.next();
			// Each line holds the path, device type, content type and size in bytes, separated by
			// single spaces.
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), device.getDevicePath() + " " + device.getDeviceType() + " "
					+ device.getContentType() + " " + device.getSizeInBytes()));
		}
		setStateFinishedOK();
		return run;
	}

	/** The devices of the agent's partition list (GetPartitionsListWorker), as device discovery gives them. */
	protected List listPartitions(GetPartitionsListWorker partitionsWorker) throws ServerException, InterruptedException {
		partitionsWorker.doWork();
		List devices = new ArrayList();
		// Each GetPartitionsListData becomes one Device2, in the worker's order.
		for (Iterator it = partitionsWorker.getDevices().iterator(); it.hasNext();) {
			devices.add(Device2Converter.convertPartition((GetPartitionsListData) it.next()));
		}
		return devices;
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
