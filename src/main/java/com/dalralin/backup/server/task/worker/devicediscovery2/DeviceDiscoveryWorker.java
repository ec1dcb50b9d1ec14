/*
 * Asks a host's agent for its storage devices and collects the reply into Device2 objects. doWork
 * opens an AgentSocket, sends a request command and checks the agent's version. It then reads a
 * device count and, for each device, a fixed sequence of fields and three counted lists. The
 * connection is closed in a finally block, and CryptoException is rethrown as ServerException.
 * setHostName must be called before doWork for it to replace the task run's host.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import com.dalralin.backup.server.net.AgentMessage;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.util.ArrayList;
import java.util.List;

public class DeviceDiscoveryWorker extends TaskWorker {
	/**
	 * Created once in the constructor; doWork only appends, so a second run adds the devices
	 * again.
	 */
	protected List<Device2> devices;

	protected Boolean compressed = false;
	protected Boolean secure = false;
	protected String hostName = null;
	/**
	 * Set just before the version error is thrown, so callers can tell that failure apart from
	 * other ServerExceptions.
	 */
	protected boolean agentTooOld = false;

	/**
	 * Passed to supportsVersion as the version the agent must support.
	 */
	private static final int CLIENT_VERSION = 0x00010008;

	// message of the error thrown when the agent is too old, stored encoded and decoded once when the class loads
	private static final String VERSION_ERROR_MESSAGE;

	static {
		// Decodes the message with the same five-key position cycle used in Device2, each
		// character XORed with the key for i % 5.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 80;
				break;
			case 1:
				key = 62;
				break;
			case 2:
				key = 75;
				break;
			case 3:
				key = 3;
				break;
			default:
				key = 72;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		VERSION_ERROR_MESSAGE = new String(chars).intern();
	}

	/**
	 * Defaults to a connection that is neither secure nor compressed.
	 */
	public DeviceDiscoveryWorker(TaskSignal signal, TaskRun taskRun) {
		this(signal, taskRun, false, false);
	}

	public DeviceDiscoveryWorker(TaskSignal signal, TaskRun taskRun, Boolean secure, Boolean compressed) {
		super(signal, taskRun);
		this.devices = new ArrayList<Device2>();
		this.compressed = compressed;

		this.secure = secure;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		try {
			Host host = null;
			// A set hostName replaces the task run's host with a Host built only from that name.
			if (hostName != null) {
				host = new Host(null, hostName, -1, null);
			} else {
				host = taskRun.getHost();
			}
			AgentSocket exchange = new AgentSocket(taskRun.getTask(), host, secure, compressed);
			AgentMessage xcmd = new AgentMessage(exchange);
			try {
				// The request is flushed before the version check, so the check runs after the
				// command has been sent.
				xcmd.reset();
				xcmd.writeInt(0xe1e7eef0L);
				xcmd.flush();

				if (!exchange.supportsVersion(CLIENT_VERSION)) {
					agentTooOld = true;
					throw new ServerException(VERSION_ERROR_MESSAGE);
				}

				exchange.expectCommand(0xe1e7eef1L);
				long deviceCount = exchange.readInt();
				for (long i = 0; i < deviceCount; i++) {
					Device2 d = new Device2();
					// Reads must match the agent's write order exactly; an added, dropped or
					// reordered read shifts every later field in the stream.
					d.setDeviceType(DeviceType.valueOf(exchange.readInt()));
					d.setContentType(ContentType.valueOf(exchange.readInt()));
					d.setContentUniqueID(exchange.readString());
					d.setSizeInBytes(exchange.readLong());
					d.setDevicePath(exchange.readString());
					d.setLinuxMajor(exchange.readInt());
					d.setLinuxMinor(exchange.readInt());
					d.setDiskModelSerial(exchange.readString());
					// Sector size arrives as an int and is widened to long.
					d.setDiskSectorSize(exchange.readInt());
					d.setWindowsIsSystemVolume(exchange.readBoolean());
					d.setWindowsSystemPath(exchange.readString());
					d.setParentUniqueID(exchange.readString());
					String driveLetter = exchange.readString();
					// Only a one-character string sets the letter; any other length leaves it
					// null.
					if (driveLetter.length() == 1) {
						d.setWindowsDriveLetter(driveLetter.charAt(0));
					}

					// Each Windows mount point is a pair of strings, volume name then directory.
					// The list is set even when the count is zero, so isMounted sees an empty list
					// rather than null.
					long mountPointCount = exchange.readInt();
					List<WindowsMountPointData> mountPoints = new ArrayList<WindowsMountPointData>();
					for (int mp = 0; mp < mountPointCount; mp++) {
						WindowsMountPointData mpdata = new WindowsMountPointData();
						mpdata.setWindowsVolumeName(exchange.readString());
						mpdata.setMountPointDir(exchange.readString());
						mountPoints.add(mpdata);
					}
					d.setWindowsFSMountPoints(mountPoints);

					// Volume paths follow as a count and then that many strings.
					long vp = exchange.readInt();
					List<String> volumePaths = new ArrayList<String>();
					for (int j = 0; j < vp; j++) {
						String volPath = exchange.readString();
						volumePaths.add(volPath);
					}
					d.setWindowsVolumePaths(volumePaths);

					// Unix mount points come last for each device, in the same count-then-strings
					// form.
					long mp = exchange.readInt();
					List<String> mountPointNames = new ArrayList<String>();
					for (int j = 0; j < mp; j++) {
						mountPointNames.add(exchange.readString());
					}
					d.setUnixFSMountPoints(mountPointNames);

					this.devices.add(d);
				}

			} finally {
				// Runs on success, on the version error and on any read failure, so the socket is
				// always released.
				exchange.disconnect();
			}
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
	}

	/**
	 * Returns the worker's own list, not a copy.
	 */
	public List<Device2> getDevices() {
		return devices;
	}

	public boolean isAgentTooOld() {
		return agentTooOld;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

}
