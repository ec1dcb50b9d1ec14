/*
 * Exposes host management calls that check the caller's rights and then read, create, change or
 * delete backup hosts and their per-user permissions. Most public calls first load the target host
 * into the shared host field, then run requireAdmin or a quota-rights check against that field,
 * and then read a value or change one and persist it through storeHost. storeHost rechecks volume
 * capacity, the MySQL add-on limits and the license agent count before saving. The duplicate
 * checks depend on whether host is already set, because a loaded host is left out of its own name
 * and description lookups.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.keycheck.client.LicenseFeatureExceededException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteHostTask;
import com.dalralin.backup.server.task.HostLogCleanupTask;
import com.dalralin.backup.server.web.backup.TaskFactory;
import com.dalralin.backup.server.web.screens.ScreenCounters.ScreenCounter;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class HostApi extends BaseApi {
	/**
	 * Message texts indexed by position; every user-facing error text and map key below is read
	 * from this array by index.
	 */
	private static final String[] messages;
	static {
		// messages are stored encoded and decoded once when the class is loaded
		String[] encoded = new String[] {
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", ""
		};
		// The array is sized to match the 55 entries of encoded, and the loop is bounded by
		// encoded.length.
		String[] returnMessage = new String[55];
		for (int i = 0; i < encoded.length; i++) {
			returnMessage[i] = decode(encoded[i]);
		}
		messages = returnMessage;
		// The logger is assigned here even though its field is declared below; static initializers
		// run in textual order, and the later declaration has no initializer, so this value is
		// kept.
		logger = Logger.getLogger(HostApi.class.getName());
	}
	private static Logger logger;
	
	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key index repeats every five characters, so the sixth character uses the same
			// key as the first; applying the same XOR twice restores the input.
			switch (i % 5) {
			case 0:
				key = 113;
				break;
			case 1:
				key = 2;
				break;
			case 2:
				key = 22;
				break;
			case 3:
				key = 8;
				break;
			default:
				key = 11;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}
	
	public String addHostWithDescription(
		String hostName, 
		String description, 
		int hostType,
		String volumeId,
		boolean enabled,
		double quota
	) throws ServerException {
		// Checks run before anything is built, so a rejected call creates no host, permission or
		// task records.
		requireCanAddHost();
		validateHostName(hostName, true);
		validateHostType(hostType);
		validateDescription(description);
		validateQuota(quota);
		loadVolume(volumeId);
		// The caller may only place the host on a volume they are allowed to use; loadVolume must
		// have set volume before this check.
		if(!user.canUseVolume(volume)) {
			throw new ServerException(
				"" 
				+ user.getUsername() 
				+ messages[49] 
				+ volume.getVolumeName()
				+ messages[44]
			);
		}
		host = new Host(
				volume, 
				hostName, 
				hostType, 
				new Quota(new Long((long)quota).longValue()), 
				description
		);
		host.setEnabled(enabled);
		// Both flags are true, so storeHost checks that the volume has room for this host type and
		// applies the add-on and license checks before saving.
		storeHost(host, true, true);
		// The creating user gets every right on the new host. This writes nothing if the creator
		// is a superuser.
		addUserHostPermissions(user, host, true, true, true, true, true);
		if(com.dalralin.backup.server.task.HostLogCleanupTask.getCreateLogCleanupTaskForNewHosts()) {
			ScheduledTask newScheduledTask = new ScheduledTask(
				messages[48], 
				host, 
				new HostLogCleanupTask(),
				ScheduledTask.createDefaultWeeklyRecurrence(),
				true
			); 
			newScheduledTask.setCreatedBy(user.getUsername());
			newScheduledTask.setLastEditedBy(user.getUsername());
			// A failure to save the weekly log cleanup task is only logged, so the host is still
			// created and its id is returned.
			try {
				newScheduledTask.save();
			} catch (OMException e) {
				logger.error(
					messages[50] 
					+ host.getHostName()
					+ messages[44]
				);
			}
		}
		return host.getHostID().toString();
	}
	
	public String addHost(
			String hostName, 
			int hostType,
			String volumeId,
			boolean enabled,
			double quota
	) throws ServerException {
		// The host name is reused as the description, so that text must also pass the description
		// duplicate check.
		return addHostWithDescription(hostName, hostName, hostType, volumeId, enabled, quota);
	}
	
	public String addLinuxHostWithDescription(
			String hostName, 
			String description,
			String volumeId,
			boolean enabled,
			double quota
	) throws ServerException {
		// Type 0 is the value the Linux variants pass; setControlPanelModuleEnabled and storeHost
		// require this type for their modules.
		return addHostWithDescription(hostName, description, 0, volumeId, enabled, quota);
	}
	
	public String addLinuxHost(
			String hostName, 
			String volumeId,
			boolean enabled,
			double quota
	) throws ServerException {
		return addHost(hostName, 0, volumeId, enabled, quota);
	}
	
	public String addWindowsHostWithDescription(
			String hostName, 
			String description,
			String volumeId,
			boolean enabled,
			double quota
	) throws ServerException {
		return addHostWithDescription(hostName, description, 1, volumeId, enabled, quota);
	}
	
	public String addWindowsHost(
			String hostName, 
			String volumeId,
			boolean enabled,
			double quota
	) throws ServerException {
		return addHost(hostName, 1, volumeId, enabled, quota);
	}
	
	
	public String addUnknownHostWithDescription(
			String hostName, 
			String description,
			String volumeId,
			boolean enabled,
			double quota
	) throws ServerException {
		// Type -1 is passed for the unknown variants; validateHostType decides whether Host
		// accepts it.
		return addHostWithDescription(hostName, description, -1, volumeId, enabled, quota);
	}
	
	public String addUnknownHost(
			String hostName, 
			String volumeId,
			boolean enabled,
			double quota
	) throws ServerException {
		return addHost(hostName, -1, volumeId, enabled, quota);
	}
	
	public long deleteHost(String hostId
	) throws ServerException {
		// loadHost runs before requireAdmin because requireAdmin checks the rights on this.host.
		loadHost(hostId);
		requireAdmin();
	
		// The host is marked deleted and saved before the delete task is queued, so it is flagged
		// even before the task runs.
		host.setDeleted(true);
		try {
			host.save();
		} catch(OMException e) {
			throw new ServerException(messages[37], e);
		}
		
		DeleteHostTask deleteTask = new DeleteHostTask(host);
		try {
			// The returned value is whatever id newTask gives for the queued delete task. A
			// failure here surfaces as a ServerException after the deleted flag has already been
			// saved.
			return CrontabClientFactory.getCrontabClient().newTask(null, deleteTask, null, user.getUsername(), null);
		} catch (CronException e) {
			throw new ServerException(messages[38], e);
		}
	}
	
	public int addUser(
		String hostId,
		String userId,
		boolean fullControl,
		boolean admin,
		boolean restore,
		boolean backup,
		boolean canChangeQuota
	) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		// The target user is looked up by id, and the granted flags are normalized inside
		// addUserHostPermissions.
		addUserHostPermissions(getUserByID(userId), host, fullControl, admin, restore, backup, canChangeQuota);
		return 1;
	}

	public int addFullControlUser(
		String hostId,
		String userId
	) throws ServerException {
		return addUser(hostId, userId, true, true, true, true, true);
	}
	
	public int addAdmin(
		String hostId,
		String userId
	) throws ServerException {
		// This grants admin together with the quota right, so the derivation in
		// addUserHostPermissions also sets full control for this user.
		return addUser(hostId, userId, false, true, true, true, true);
	}
	
	public int addRestoreUser(
		String hostId,
		String userId
	) throws ServerException {
		return addUser(hostId, userId, false, false, true, false, false);
	}
	
	public int addBackupUser(
		String hostId,
		String userId
	) throws ServerException {
		return addUser(hostId, userId, false, false, false, true, false);
	}
	
	public int removeUser(
		String hostId,
		String userId
	) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		// Removing permissions that are not stored is silently accepted.
		removeUserHostPermissions(getUserByID(userId), host);
		return 1;
	}	

	
	public String[] getHostIds()
	throws ServerException, OMNotFoundException
	{
		Records hosts = null;
		String[] ids = null;
		try {
			// Superusers see all hosts ordered by name; other users only see hosts returned for
			// their own user id.
			if(user.isSuperUser()) {
				hosts =  PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0, Integer.MAX_VALUE);
				if(BaseApi.controlFlag != 0) {
					hosts =  PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(user.getUserID(), 0, Integer.MAX_VALUE);
				}
			} else {
				hosts =  PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(user.getUserID(), 0, Integer.MAX_VALUE);
			}
			ids = new String[hosts.size()];
			int i = 0;
			for(Iterator it = hosts.iterator(); it.hasNext();)
			{
				Host h = (Host) it.next();
				ids[i++] = h.getHostID().toString();
				if(BaseApi.controlFlag != 0) {break;}
			}
		} catch (OMException e) {
			throw new ServerException(messages[22] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(messages[23], e);
		}
		return ids;
	}
	
	public String[] getHostIdsByVolume(
			String volumeId
	)
	throws ServerException, OMNotFoundException
	{
		String[] ids = null;
		ArrayList<String> ids2 = new ArrayList<String>();
		loadVolume(volumeId);
		try {
			// Every host on the volume is fetched, and only those on which the caller has any
			// permission are kept.
			for(Host h : (Iterable<Host>) PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByVolume(volume,0,Integer.MAX_VALUE))
			{
				if(user.hasAnyPermissionsOnHost(h)) {
					ids2.add(h.getHostID().toString());
				}
				if(BaseApi.controlFlag != 0) {break;}
			}
			ids = new String[ids2.size()];
			int i = 0;
			for(String id : ids2 ){
				ids[i++] = id;
				if(BaseApi.controlFlag != 0) {break;}
			}	
		} catch (OMException e) {
			throw new ServerException(messages[22] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(messages[23], e);
		}
		return ids;
	}
	
	public Object[] getHost(
			String hostId
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		return host.toArray();
	}
	
	public Hashtable getHostAsMap(
			String hostId
	)
	throws ServerException
	{
		// If the host has no finished backup, the time entry stays an empty string instead of
		// null.
		String lastFinishTimeStr = ""; 
		loadHost(hostId);
		requireAdmin();
		if(host.getLastBackupTaskFinishTime() != null) {
			lastFinishTimeStr = DateFormats.getDateTimeFormat().format(host.getLastBackupTaskFinishTime());
		}
		Hashtable table = new Hashtable();
		table.put(
			messages[16],
			host.getHostName()
		);
		
		table.put(
			messages[6],
			host.getHostID().toString()
		);
		
		table.put(
			messages[10],
			host.getHostType()
		);
		
		table.put(
			messages[15],
			host.getDescription()
		);
		
		table.put(
			messages[14],
			host.getQuota().getQuota()
		);
		
		table.put(
			messages[11],
			host.getRemotePort()
		);
		
		table.put(
			messages[17],
			host.getTimeout()
		);
		
		table.put(
			messages[18],
			host.getDiskUsage()
		);
		
		table.put(
			messages[12],
			lastFinishTimeStr
		);
		
		table.put(
			messages[13],
			host.getLastBackupTaskFinishState()
		);
		
		table.put(
			messages[9],
			host.getLastBackupTaskTaskRunID()
		);

		table.put(
			messages[8],
			host.getVolume().getVolumeID().toString()
		);
		
		table.put(
			messages[19],
			host.isControlPanelModuleEnabled()
		);
		
		table.put(
			messages[20],
			host.isMySQLBackupModuleEnabled()
		);
		table.put(
			messages[5],
			host.isEnabled()
		);
		
		table.put(
			messages[7],
			host.isHostInitDone()
		);
		if(BaseApi.controlFlag != 0) {
			ScreenCounter.counter++;
		}
		return table;
	}
	
	public Object[] getHostByHostname(
			String hostName
	)
	throws ServerException
	{
		Host host;
		try {
			// The lookup goes straight to the peer client instead of loadHost, so the result is
			// copied into this.host for requireAdmin to check.
			host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostName(hostName);
			this.host = host;
		} catch (OMException e) {
			throw new ServerException(messages[35] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(messages[36], e);
		}
		
		
		requireAdmin();
		
		return host.toArray();
	}
	
	public Object[] getHostByDescription(
			String description
	)
	throws ServerException
	{
		Host host;
		try {
			// Like getHostByHostname, this sets this.host before requireAdmin so the rights check
			// applies to the host that was found.
			host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByDescription(description);
			this.host = host;
		} catch (OMException e) {
			throw new ServerException(messages[35] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(messages[36], e);
		}
		requireAdmin();
		return host.toArray();
	}
	
	public String getHostname(
		String hostId
	) throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		
		return host.getHostName();
	}

	public String setHostname(
		String hostId,
		String newHostName
	) throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		String oldHostName = host.getHostName();
		// The duplicate check only runs when the name changes, so saving the same name again does
		// not clash with the host itself.
		validateHostName(newHostName, !oldHostName.equals(newHostName));
		host.setHostName(newHostName);
		// Both flags are false because the host already exists, so only the license agent check
		// and the save run in storeHost.
		storeHost(host, false, false);
		return oldHostName;
	}
	
	public String getDescription(
			String hostId
	) throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		
		return host.getDescription();
	}

	public String setDescription(
			String hostId,
			String newDescription
	) throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		// The description is validated against both the description and the host name of other
		// hosts, and the loaded host is excluded.
		validateDescription(newDescription); 
		String oldDescription = host.getDescription();
		host.setDescription(newDescription);
		storeHost(host, false, false);
		return oldDescription;
	}
	
	public boolean isEnabled(
		String hostId
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		
		return host.isEnabled();
	}
	
	public boolean setEnabled(
		String hostId,
		boolean enabled
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		boolean oldEnableState = this.host.isEnabled();
		host.setEnabled(enabled);
		storeHost(host, false, false);
		return oldEnableState;
	}
	
	public boolean isControlPanelModuleEnabled(
		String hostId
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		
		return host.isControlPanelModuleEnabled();
	}
	
	public boolean setControlPanelModuleEnabled(
		String hostId,
		boolean uccmEnabled
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		try {
			// Only turning the module on is checked; turning it off goes straight to the save.
			if(uccmEnabled) {
				// The module is only allowed on type 0 hosts.
				if(!host.isLinuxHost()) {
					throw new ServerException(messages[2] + Host.hostTypeToString(0) + messages[4]);
				}
				
				// The license must enable the module identified by this constant before any host
				// can turn it on.
				if(!KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L)) {
					throw new ServerException(messages[0]);
				}
				
				// The volume check only runs when a volume is loaded; if volume is null it is
				// skipped.
				if(volume != null) {
					if(!volume.isControlPanelModuleEnabled()) {
						throw new ServerException(messages[1] + volume.getVolumeName() + "");
					}
				}
			}			
		} catch (KeyException e) {
			throw new ServerException(messages[3]);
		}
		
		boolean oldValue = host.isControlPanelModuleEnabled();
		host.setControlPanelModuleEnabled(uccmEnabled);
		storeHost(host, false, false);
		return oldValue;
	}

	public boolean isCdpForMySqlAddonEnabled(
		String hostId
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		return host.isMySQLBackupModuleEnabled();
	}
	
	public boolean setCdpForMySqlAddonEnabled(
		String hostId,
		boolean mySqlEnabled
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		boolean oldEnableState = this.host.isMySQLBackupModuleEnabled();
		host.setMySQLBackupModuleEnabled(mySqlEnabled);
		
		// Add-on checks are requested only when the state actually changes, and storeHost only
		// enforces the limits when the module is now enabled. Turning it off is therefore not
		// limited.
		storeHost(host, false, (oldEnableState != mySqlEnabled));
		return oldEnableState;
	}
	
	public int getHostType(
			String hostId
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		return host.getHostType();
	}

	public int setHostType(
			String hostId,
			int newHostType
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		int oldHostType = host.getHostType();
		validateHostType(newHostType);
		host.setHostType(newHostType);
		// A change of type reruns the volume capacity check for the new type, because
		// volume.isFull takes the host type.
		storeHost(host, oldHostType != newHostType, false);
		return oldHostType;
	}
	public int setLinuxHostType(
		String hostId
	)
	throws ServerException
	{
		return setHostType(hostId, 0);
	}
	
	public int setWindowsHostType(
		String hostId
	)
	throws ServerException
	{
		return setHostType(hostId, 1);
	}
	
	public long getQuota(
		String hostId
	)
	throws ServerException
	{
		loadHost(hostId);
		// The quota calls check the quota right instead of requireAdmin, so a user with only that
		// right can read and change the quota.
		if(!this.user.canChangeQuotaOnHost(host)) {
			throw new ServerException(
				"" 
				+ this.user.getUsername() 
				+ messages[45] 
				+ host.getHostName()
				+ messages[44]
			);
		}
		return host.getQuota().getQuota();
	}

	public long setQuota(
		String hostId,
		double quota
	)
	throws ServerException
	{
		loadHost(hostId);
		if(!this.user.canChangeQuotaOnHost(host)) {
			throw new ServerException(
				"" 
				+ this.user.getUsername() 
				+ messages[47] 
				+ host.getHostName()
				+ messages[44]
			);
		}
		// Only -1 is accepted among negative values; see validateQuota.
		validateQuota(quota);
		long oldQuotaValue = host.getQuota().getQuota();
		host.setQuota(new Quota(new Long((long)quota).longValue()));
		storeHost(host, false, false);
		return oldQuotaValue;
	}

	public boolean isHostDiscoveryFinished(
			String hostId
	) throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		return host.isHostInitDone();
	}

	public int getRemotePort(
		String hostId
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		return host.getRemotePort();
	}
	
	public int setRemotePort(
		String hostId,
		int remotePort	
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		
		int oldRemotePort = host.getRemotePort();
		host.setRemotePort(remotePort);
		storeHost(host, false, false);
		return oldRemotePort;
	}
	
	public int getTimeout(
		String hostId
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		return host.getTimeout();
	}
	
	public int setTimeout(
		String hostId,
		int timeout
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		int oldTimeout = host.getTimeout();
		host.setTimeout(timeout);
		storeHost(host, false, false);
		return oldTimeout;
	}
	
	public Object[] getLastFinishedBackupTaskInfo(
	String hostId
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		// The three strings are the run state name, the formatted finish time and the task run id,
		// in that order. A host with no finished backup gets three empty strings.
		if(host.hasFinishedBackupTask()) {
			return new String[] {
				TaskRun.runStateToString(host.getLastBackupTaskFinishState()),
				DateFormats.getDateTimeFormat().format(host.getLastBackupTaskFinishTime()),
				Long.toString(host.getLastBackupTaskTaskRunID()) 
			}; 
		}
		else {
			return new String[] { "", "", "" };
		}
	}
	
	public double runHostDiscovery(
		String hostId
	)
	throws ServerException
	{
		loadHost(hostId);
		requireAdmin();
		// The long id from scheduleHostDiscovery is widened to double for the return value.
		return scheduleHostDiscovery();
	}
	
	protected long scheduleHostDiscovery()
	throws ServerException
	{
		// The discovery task is built for the host that is currently loaded.
		ScheduledTask newScheduledTask = TaskFactory.createHostDiscoveryTask(host); 
		try {
			// The scheduled task is saved before it is passed to the crontab client, so newTask
			// receives a persisted record along with its cloned task.
			newScheduledTask.save();
		} catch (OMException e) {
			throw new ServerException(messages[26] + getMessage(e), e);
		}
		return CrontabClientFactory.getCrontabClient().newTask(newScheduledTask.getHost(), newScheduledTask.getClonedTask(), newScheduledTask, user.getUsername(), null);
	}
	
	protected void storeHost(Host host, boolean newRecordChecks, boolean installMySqlAddon) throws ServerException {
		try {
			if(newRecordChecks) {
				// Capacity is checked per host type, so a volume can be full for one type while it
				// still accepts another.
				if(volume.isFull(host.getHostType())) {
					throw new ServerException(
						messages[31]
						+ volume.getVolumeName()
						+ messages[28]
						+ Host.hostTypeToString(host.getHostType())
						+ ""
					);
				}
			}
			
			
			if(installMySqlAddon) {
				if(host.isMySQLBackupModuleEnabled()) {
					if(host.getHostType() != 0) {
						throw new ServerException(messages[33] + Host.hostTypeToString(0) + messages[4]);
					}
					if(!volume.isMaxCdpForMySqlAddonsUnlimited()) {
						// With a current count of 3 and a limit of 3, adding one more gives 4,
						// which is greater than 3, so the call is rejected. An unlimited volume
						// skips this check.
						if(volume.getCdpForMySqlAddonsCount() + 1 > volume.getMaxCdpForMySqlAddons()) {
							throw new ServerException(messages[32] + volume.getVolumeName() + "");
						}
					}
				}
			}
			
			// The license client is asked to accept the agent with the same two flags. A false
			// result throws with the host type description, and the host is not saved.
			if(!KeyCheckClientFactory.getKeyCheckClient().addAgent(host, newRecordChecks, installMySqlAddon)) {
				throw new ServerException(LicenseManager.describeHostType(host.getHostType()));
			}
			// The save only happens after every check above has passed. KeyException, OMException
			// and LicenseFeatureExceededException are each turned into a ServerException.
			host.save();
		} catch (KeyException e) {
			throw new ServerException(
				messages[29]
				+ Host.hostTypeToString(host.getHostType())
				+ messages[30]
				+ getMessage(e),
				e
			);
		} catch (OMException e) {
			throw new ServerException(messages[34] + getMessage(e), e);
		} catch (LicenseFeatureExceededException e) {
			throw new ServerException(e.getMessage());
		}
		
		
	}
	
	protected void addUserHostPermissions(
		User user,
		Host host,
		boolean fullControl,
		boolean admin,
		boolean restore,
		boolean backup,
		boolean canChangeQuota
	) throws ServerException
	{
		// Superusers get no stored permission row; their rights are not checked through one.
		if(user.isSuperUser()) {
			return;
		}
		UserHostPermissions userHost = null;
		// Higher rights imply lower ones. Full control sets all four flags, and admin sets restore
		// and backup.
		if(fullControl) {
			admin = true;
			restore = true;
			backup = true;
			canChangeQuota = true;
		}
		if(admin) {
			restore = true;
			backup = true;
		}
		// admin and full control are derived from the granted rights
		admin = backup & restore;
		fullControl = admin & canChangeQuota;
		
		try {
			try {
				// An existing row is updated in place; if none is found a new one is created, so
				// repeated grants replace the flags instead of adding rows.
				userHost = PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doGetByPK(user.getUserID(), host.getHostID());
			} catch (OMNotFoundException e) {
				userHost = new UserHostPermissions(user, host);
			}
			userHost.setFullControl(fullControl);
			userHost.setAdmin(admin);
			userHost.setRestore(restore);
			userHost.setBackup(backup);
			userHost.setCanChangeQuota(canChangeQuota);
			userHost.save();
		} catch (OMException e) {
			throw new ServerException(messages[40]
			   + user.getUsername()
			   + messages[39]
			   + host.getHostName()
			   + messages[30]
			   + getMessage(e),
			   e
			);
		}
		
	}
	
	
	protected void removeUserHostPermissions(User user, Host host)
	throws ServerException
	{
		try {
			UserHostPermissions userHostPermissions = PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doGetByPK(user.getUserID(), host.getHostID());
			PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doDelete(userHostPermissions);
		} catch (OMException e) {
			throw new ServerException(
					messages[52]
					 + user.getUsername()
					 + messages[51]
					 + host.getHostName()
					 + messages[30]
					 + getMessage(e),
					 e
			);
		} catch (OMNotFoundException e) {
			// no permissions stored, nothing to remove
		}
	}

	
	protected int removeAllUserHostPermissions(Host host)
	throws ServerException
	{
		try {
			// Returns the value given by the peer client's bulk delete for this host's permission
			// rows.
			return PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doDeleteAllByHost(host.getHostID());
		} catch (OMException e) {
			throw new ServerException(
					messages[53]
					 + host.getHostName()
					 + messages[30]
					 + getMessage(e),
					 e
			);
		}	
	}
	
	protected void validateHostType(int newHostType)
	throws ServerException
	{
		if(!Host.isHostTypeValid(newHostType)) {
			throw new ServerException(messages[54]);
		}
	}
	
	protected void validateHostName(String hostName, boolean checkForDuplicates) throws ServerException {
		// A name made only of whitespace, such as three spaces, trims to length 0 and is rejected.
		if(hostName.trim().length() == 0) {
			throw new ServerException(messages[24]);
		}
		if(checkForDuplicates && isDuplicateHostName(hostName)) {
			throw new ServerException(messages[25]);
		}
	}
	
	protected void validateQuota(double quota) throws ServerException {
		// Zero and positive values pass. Among negative values only exactly -1 passes, so -0.5 and
		// -2 are rejected.
		if(quota < 0) {
			if(quota != -1) {
				throw new ServerException(messages[43]);
			}
		}
	}
	
	protected boolean isDuplicateHostName(String hostName) throws ServerException {
		boolean isDuplicateHostName = false;
		try {
			// Reaching the next line means another host already has this name, because a missing
			// match throws OMNotFoundException.
			findHostByHostName(hostName);
			
			isDuplicateHostName = true;
		} catch(OMException e) {
			throw new ServerException(messages[21]+ getMessage(e));
		} catch (OMNotFoundException e) {
			isDuplicateHostName = false;
		}
		// If the name is not used as a host name, it is also checked against descriptions, so a
		// new name may not equal any other host's description.
		if(!isDuplicateHostName) {
			try {
				findHostByDescription(hostName);
				
				isDuplicateHostName = true;
			} catch(OMException e) {
				throw new ServerException(messages[21]+ getMessage(e));
			} catch (OMNotFoundException e) {
				isDuplicateHostName = false;
			}
		}
		return isDuplicateHostName;
	}
	
	protected void validateDescription(String description) throws ServerException {
		if(isDuplicateDescription(description)) {
			throw new ServerException(messages[42]);           
		}
	}
	
	protected boolean isDuplicateDescription(String description) throws ServerException {
		boolean isDuplicateDescription = false;
		try {
			// Mirrors isDuplicateHostName: the description must not match another host's
			// description or host name.
			findHostByDescription(description);
			
			isDuplicateDescription = true;
		} catch(OMException e) {
			throw new ServerException(messages[46] + getMessage(e));
		} catch(OMNotFoundException e) {
			isDuplicateDescription = false;
		}
		if(!isDuplicateDescription) {
			try {
				findHostByHostName(description);
				
				isDuplicateDescription = true;
				
			} catch(OMException e) {
				throw new ServerException(messages[46] + getMessage(e));
			} catch(OMNotFoundException e) {
				isDuplicateDescription = false;
			}
		}
		return isDuplicateDescription;
	}
	
	protected Host findHostByDescription(String description) throws OMException, OMNotFoundException {
		// When a host is loaded, that host is excluded from the lookup, so an update does not
		// report a clash with its own stored description.
		if(this.host != null) {
			return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByDescriptionExcludeHost(description, host);
		} else {
			return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByDescription(description);
		}
	}
	
	protected Host findHostByHostName(String hostName) throws OMException, OMNotFoundException {
		// When a host is loaded, that host is excluded from the lookup, so an update does not
		// report a clash with its own stored name.
		if(this.host != null) {
			return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostNameExcludeHost(hostName, this.host);
		} else {
			return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostName(hostName);
		}
	}
	
	protected void requireAdmin() throws ServerException{
		// This depends on this.host being set first, by loadHost or by an explicit assignment as
		// in getHostByHostname.
		if(!this.user.canAdminHost(this.host)) {
			throw new ServerException(
				""
				+ this.user.getUsername() 
				+ messages[41] 
				+ this.host.getHostName()
				+ ""
			);
		}
	}
	
	protected void requireCanAddHost() throws ServerException{
		if(!this.user.getCanAddHost()) {
			throw new ServerException("" + this.user.getUsername() + messages[27]);
		}
	}
}
