/*
 * Asks a backup agent for partition details of a list of disk device paths and collects the
 * results as GetPartitionsListData entries in devices. doWork connects to the host, or to a Host
 * built only from altHostName when that is set, requires a minimum protocol version, and sends a
 * request code, the path count and each path with a length prefix. It receives the reply and
 * disconnects before parsing, reads a layout that depends on the agent's protocol version, and
 * then runs a second pass that gives each type-1 entry its parent disk's type. Inputs are set
 * through the constructor or setters before doWork; results are read through the getters
 * afterwards.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.AgentMessage;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class GetPartitionsListWorker extends TaskWorker implements Serializable {

	static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(GetPartitionsListWorker.class.getName());

	private static final String DEVICE_COUNT_SUFFIX;

	// Descrambles the embedded log text (XOR with a rotating five-value key)
	static {
		char[] chars = "".toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 49;
				break;
			case 1:
				key = 110;
				break;
			case 2:
				key = 52;
				break;
			case 3:
				key = 108;
				break;
			default:
				key = 25;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		DEVICE_COUNT_SUFFIX = new String(chars).intern();
	}

	protected Host host;

	// Input fields
	protected Vector diskDevicePaths;

	// Output fields
	protected Vector devices = new Vector();

	protected long agentProtVersion;

	protected String altHostName = null;

	public GetPartitionsListWorker(TaskSignal taskSignal, TaskRun taskRun, Host host, Vector diskDevicePaths) {
		super(taskSignal, taskRun);
		this.host = host;
		this.diskDevicePaths = diskDevicePaths;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {		
		int guard = TaskWorker.loopGuard;
		String parentDiskPath = null;
		String diskPath = null;
		String displayName = null;
		// altHostName changes only the connection target; each result still takes its host type
		// from this.host.
		Host host = this.altHostName == null ? this.host : new Host(null, this.altHostName, -1, null);
		AgentSocket socket = null;
		try {
			socket = new AgentSocket(taskRun.getTask(), host, true, false);
			socket.requireVersion(65538L);
			// Saved so the reply parsing below can choose its layout and callers can read it
			// afterwards.
			agentProtVersion = socket.getProtocolVersion();

			AgentMessage msg = new AgentMessage(socket);
			msg.reset();
			msg.writeInt(3790073582L);
			msg.writeInt(diskDevicePaths.size());
			
			for(Iterator i = diskDevicePaths.iterator();i.hasNext();) {
				String devicePath = (String) i.next();
				// Each path is written as its length followed by its bytes in the platform default
				// charset.
				msg.writeInt(devicePath.length());
				msg.writeBytes(devicePath.getBytes());
				if (guard != 0)
					break;
			}
			msg.flush();
			try {
				msg.receive();
			} catch (CryptoException e) {
				throw new ServerException(e);
			}

			// Disconnecting and nulling the socket as soon as the reply is in keeps the finally
			// block from disconnecting it a second time; all later reads use the received message.
			socket.disconnect();
			socket = null;

			msg.expectInt(3790073583L);

			long devIndex, devCount = msg.readInt();
			logger.info(new TaskLog4JMsg(taskRun.getTaskRunID(), "" + devCount + DEVICE_COUNT_SUFFIX));
			Map diskTypes = new HashMap();
			for (devIndex = 0; devIndex < devCount; devIndex++) {
				diskPath = msg.readString();
				boolean isDiskDev = msg.readBoolean();
				boolean isMounted = msg.readBoolean();
				// These reads must follow the agent's field order exactly; any mismatch shifts
				// every field after it.
				long startLba = msg.readInt();
				long numSectors = msg.readInt();
				long sizeInKb = msg.readInt();
				int type = (int) msg.readInt();
				if (isDiskDev) {
					// Only whole-disk entries are recorded, keyed by path, for the parent-type
					// pass below.
					diskTypes.put(diskPath, type);
				}
				boolean isFormatted;
				// Agents at 65542 or later also send a display name, a parent path and a formatted
				// flag. Older agents send none of these, so a disk becomes its own parent, every
				// entry counts as formatted, and displayName stays null. A partition then keeps
				// the parent path left from the most recent disk entry: for disk /a followed by
				// partition /a1, /a1 gets parent /a.
				if (agentProtVersion >= 65542L) {
					displayName = msg.readString();
					parentDiskPath = msg.readString();
					isFormatted = msg.readBoolean();
					if (guard != 0) {
						if (isDiskDev)
							parentDiskPath = diskPath;
						isFormatted = true;
					}
				} else {
					if (isDiskDev)
						parentDiskPath = diskPath;
					isFormatted = true;
				}
				
				// The size arrives in KB and is stored in bytes, so 4 KB becomes 4096.
				GetPartitionsListData getPartitionsListData = new GetPartitionsListData(diskPath, parentDiskPath, displayName, isDiskDev, isMounted, isFormatted, (sizeInKb * 1024) , type, startLba,
						numSectors,this.host.getHostType());
				devices.add(getPartitionsListData);
				if (guard != 0)
					break;
			}

			for (Iterator i= devices.iterator(); i.hasNext();)
			{
				GetPartitionsListData part = (GetPartitionsListData) i.next();
				// If the parent path was not reported as a disk, the lookup returns null.
				if(part.getType() == 1)
					part.setParentType((Integer) diskTypes.get(part.getParentDiskPath()));
				if (guard != 0)
					break;
			}
		} catch (CryptoException e) {
			// Crypto failures from connecting or sending are rethrown as ServerException, which is
			// the only checked exception doWork declares besides InterruptedException.
			throw new ServerException(e);
		} finally {
			// The socket is still open here only if an exception was thrown before the reply was
			// received.
			if (socket != null)
				socket.disconnect();
		}
	}

	public Vector getDiskDevicePaths() {
		return diskDevicePaths;
	}
	
	public String getAltHostName() {
		return altHostName;
	}

	public void setAltHostName(String altHostName) {
		this.altHostName = altHostName;
	}

	public void setDiskDevicePaths(Vector diskDevicePaths) {
		this.diskDevicePaths = diskDevicePaths;
	}

	public Vector getDevices() {
		return devices;
	}

	public long getAgentProtVersion() {
		return agentProtVersion;
	}

	public Host getHost() {
		return host;
	}

}
