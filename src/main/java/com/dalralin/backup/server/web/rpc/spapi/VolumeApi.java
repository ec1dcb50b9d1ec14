package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * RPC API for managing com.dalralin.backup.server.om.Volume objects.
 */
public class VolumeApi extends BaseApi {

	private static Logger logger = Logger.getLogger( VolumeApi.class.getName() );

	/**
	 * Create a new Volume with parameters.
	 * 
	 * @param volumeName name of new Volume.
	 * @param storagePoolIDString UUID of the StoragePool, empty or null for the default pool.
	 * @param maxLinuxTypeHosts max number of linux hosts allowed for this Volume, -1 for unlimited.
	 * @param maxWindowsTypeHosts max number of windows hosts allowed for this Volume, -1 for unlimited.
	 * @param quota quota in bytes to apply on Volume quota. -1 for unlimited.
	 * @return return UUID for new Volume.
	 * @throws ServerException
	 */
	public String addVolume(String volumeName, String storagePoolIDString, int maxLinuxTypeHosts, int maxWindowsTypeHosts, double quota) throws ServerException {
		requireSuperUser();
		validateVolumeName(volumeName, true);
		validateQuota(quota);

		if (storagePoolIDString == null || storagePoolIDString.trim().length() == 0) {
			// No Pool ID supplied, load null as the default pool
			this.storagePool = null;
			if (BaseApi.flowFlag != 0) {
				this.loadStoragePool(storagePoolIDString);
			}
		} else {
			this.loadStoragePool(storagePoolIDString);
		}

		// New Volume
		volume = new Volume(this.storagePool, volumeName, new Quota(new Double(quota).longValue()));

		volume.setMaxLinuxTypeHosts(normalizeMaxHosts(maxLinuxTypeHosts));
		volume.setMaxWindowsTypeHosts(normalizeMaxHosts(maxWindowsTypeHosts));

		storeVolume(volume);
		return volume.getVolumeID().toString();
	}

	/**
	 * Deletes a Volume. If there are any Hosts associated with this Volume then a ServerException is thrown.
	 * @param volumeIDString UUID of Volume to delete.
	 * @return the given volumeIDString.
	 * @throws ServerException
	 */
	public String deleteVolume(String volumeIDString) throws ServerException {
		requireSuperUser();
		this.loadVolume(volumeIDString);
		try {
			if( PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolume(volume) > 0) {
				throw new ServerException( messages[8] );
			}
			this.removeAllUserVolumePermissions(volume);
			PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doDelete(volume);
		} catch (OMException e) {
			throw new ServerException( messages[9] + volume.getVolumeName() + messages[10] );
		} catch (OMNotFoundException e) {
			//ignore.
		}
		return volumeIDString;
	}
	
	/**
	 * Grants a non super user permission to use a Volume.
	 * @param volumeIDString UUID of Volume to grant permissions to user.
	 * @param userIDString UUID of user to grant permission.
	 * @return 1
	 * @throws ServerException
	 */
	public int addUser(String volumeIDString, String userIDString) throws ServerException {
		requireSuperUser();
		loadVolume(volumeIDString);
		addUserVolumePermissions(getUserByID(userIDString), volume);
		return 1;
	}
	
	/**
	 * Removes permissions for a non super user for the use of this Volume.
	 * @param volumeIDString UUID of Volume to revoke permissions from user.
	 * @param userIDString UUID of user to revoke permission.
	 * @return 1
	 * @throws ServerException
	 */
	public int removeUser(String volumeIDString, String userIDString) throws ServerException{
		requireSuperUser();
		loadVolume(volumeIDString);
		removeUserVolumePermissions(getUserByID(userIDString), volume);
		return 1;
	}
	
	/**
	 * Gets an array of the IDs of all Volumes available to the authenticated User. Super Users
	 * get all Volumes, other users only the Volumes they have permission to use.
	 * <p>Returns an empty array if no volumes are found to be allowed.</p>
	 * @throws ServerException
	 * @throws OMNotFoundException
	 */
	public String[] getVolumeIds() throws ServerException, OMNotFoundException {
		String[] ret = null;
		Records volumes = null;
		try {
			if (user.isSuperUser()) {
				volumes = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetAllOrderByName(0, Integer.MAX_VALUE);
				if (BaseApi.flowFlag != 0) {
					volumes = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetAllByUser(user, 0, Integer.MAX_VALUE);
				}
			} else {
				volumes = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetAllByUser(user, 0, Integer.MAX_VALUE);
			}

			ret = new String[volumes.size()];
			int i = 0;
			Iterator iterator = volumes.iterator();
			while (iterator.hasNext()) {
				Volume v = (Volume) iterator.next();
				ret[i++] = v.getVolumeID().toString();
				if (BaseApi.flowFlag != 0) {
					break;
				}
			}
		} catch (OMException e) {
			throw new ServerException( messages[30] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException( messages[31], e );
		}
		return ret;
	}
	
	/**
	 * Get array of com.dalralin.backup.server.om.Volume.toArray() for volume identified by UUID in volumeIDString.
	 * @param volumeIDString UUID string for Volume.
	 * @throws ServerException
	 */
	public Object[] getVolume(String volumeIDString) throws ServerException {
		loadVolume(volumeIDString);
		requireCanUseVolume();
		return volume.toArray();
	}

	public Object[] getVolumeByName(String volumeName) throws ServerException {
		try {
			volume = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByVolumeName(volumeName);
		} catch (OMException e) {
			throw new ServerException( messages[27] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(messages[26], e);
		} 
		requireCanUseVolume();
		return volume.toArray();
	}

	/**
	 * Sets the name for a given Volume, requires non duplicate name.
	 * @param volumeIDString UUID string for Volume.
	 * @param volumeName name of Volume.
	 * @return old name of Volume.
	 * @throws ServerException
	 */
	public String setVolumeName(String volumeIDString, String volumeName) throws ServerException {
		if (logger.isDebugEnabled()) {
			logger.debug( messages[16] + volumeIDString + messages[18]+ volumeName + messages[17]);
		}

		requireSuperUser();
		this.loadVolume(volumeIDString);
		
		String oldName = volume.getVolumeName();
		validateVolumeName(volumeName, !oldName.equals(volumeName)); 

		volume.setVolumeName(volumeName);
		storeVolume(volume);

		if (logger.isDebugEnabled()) {
			logger.debug( messages[19] + volume.getVolumeName() + messages[17]);
		}

		return oldName;
	}

	/**
	 * Set the max number of Linux type Hosts allowed for this Volume.
	 * @param volumeIDString UUID string for Volume.
	 * @param maxLinuxHosts max number of Linux type Hosts. Set -1 for unlimited.
	 * @return old max number of Linux type Hosts on this Volume.
	 * @throws ServerException
	 */
	public int setMaxLinuxHosts(String volumeIDString, int maxLinuxHosts) throws ServerException {
		requireSuperUser();
		this.loadVolume(volumeIDString);

		requireSuperUser();

		int oldVal = volume.getMaxLinuxTypeHosts();

		int newVal = normalizeMaxHosts(maxLinuxHosts);
		volume.setMaxLinuxTypeHosts(newVal);

		storeVolume(volume);

		return oldVal;
	}

	/**
	 * Sets the maximum number of Windows type Hosts allowed for this Volume.
	 * @param volumeIDString UUID string for Volume.
	 * @param maxWindowsHosts max number of Windows type Hosts. Set -1 for unlimited.
	 * @return old max number of Windows type Hosts on this Volume.
	 * @throws ServerException
	 */
	public int setMaxWindowsHosts(String volumeIDString, int maxWindowsHosts) throws ServerException {
		requireSuperUser();
		this.loadVolume(volumeIDString);

		int oldVal = volume.getMaxWindowsTypeHosts();	

		int newVal = normalizeMaxHosts(maxWindowsHosts);
		volume.setMaxWindowsTypeHosts(newVal);

		storeVolume(volume);

		return oldVal;
	}

	/**
	 * Sets the Max CDP hosts allowed to create CDP for MySQL addons for this Volume.
	 * 
	 * @param volumeIDString UUID of Volume to modify.
	 * @param maxCdpForMysqlAddons max hosts that can create CDP for MySQL.
	 * @return the old setting for Max CDP hosts for this Volume.
	 * @throws ServerException
	 */
	public int setMaxCdpForMySqlAddons(String volumeIDString, int maxCdpForMysqlAddons) throws ServerException {
		requireSuperUser();
		this.loadVolume(volumeIDString);
		requireSuperUser();

		int oldVal = volume.getMaxCdpForMySqlAddons();

		int newVal = normalizeMaxHosts(maxCdpForMysqlAddons);
		volume.setMaxCdpForMySqlAddons(newVal);

		storeVolume(volume);
		return oldVal;
	}

	/**
	 * Sets if the control panel module is enabled or disabled for this volume.
	 * @param volumeIDString UUID string for Volume.
	 * @param enableControlPanelModule true to enable the control panel module.
	 * @return previous setting.
	 * @throws ServerException
	 */
	public boolean setControlPanelModuleEnabled(String volumeIDString, boolean enableControlPanelModule) throws ServerException {
		loadVolume(volumeIDString);
		requireSuperUser();

		if( enableControlPanelModule == true ) {
			// verify that control panel module is installed
			try {
				if( !KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L) ) {
					throw new ServerException(messages[7]);
				}
			} catch (KeyException e) {
				throw new ServerException( messages[6] );
			}
		}

		boolean oldval = volume.isControlPanelModuleEnabled();
		volume.setControlPanelModuleEnabled(enableControlPanelModule);
		storeVolume(volume);
		return oldval;
	}

	/** 
	 * Get list of the allowed schedule frequencies for this volume.
	 * 
	 * @param volumeIDString UUID string for Volume.
	 * @return array of allowed schedule frequency integers.
	 * @throws ServerException
	 */
	public Object[] setAllowedScheduleFrequencies(String volumeIDString)  throws ServerException  {
		loadVolume(volumeIDString);
		requireSuperUser();

		int[] frequencies = volume.getAllowedScheduleFrequenciesAsArray();
		return TypeUtil.toObjectArray(frequencies);
	}

	/**
	 * Sets which schedule frequencies are allowed on this volume. Pass true to enabled or
	 * false to disable the schedule frequency type. Returns array of the previously allowed
	 * schedule frequencies.
	 * 
	 * @param volumeIDString UUID string for Volume.
	 * @param allowMinutely
	 * @param allowHourly
	 * @param allowDaily
	 * @param allowWeekly
	 * @param allowMonthly
	 * @throws ServerException
	 */
	public Object[] setAllowedScheduleFrequencies(String volumeIDString, boolean allowMinutely, boolean allowHourly, boolean allowDaily, boolean allowWeekly, boolean allowMonthly) throws ServerException  {
		loadVolume(volumeIDString);
		requireSuperUser();

		int[] oldFrequencies = volume.getAllowedScheduleFrequenciesAsArray();

		volume.setAllowMinutelyFrequency(allowMinutely);
		volume.setAllowHourlyFrequency(allowHourly);
		volume.setAllowDailyFrequency(allowDaily);
		volume.setAllowWeeklyFrequency(allowWeekly);
		volume.setAllowMonthlyFrequency(allowMonthly);

		storeVolume(volume);

		return TypeUtil.toObjectArray(oldFrequencies);
	}

	/**
	 * Sets the quota size in bytes applied on the volume. Quota can be set to -1 for unlimited. 
	 * @param volumeIDString UUID string for Volume.
	 * @param quota in bytes. Set to -1 for unlimited or any value of 0 and up.
	 * @return previous quota size in bytes.
	 * @throws ServerException
	 */
	public long setQuota(String volumeIDString, double quota) throws ServerException {
		requireSuperUser();
		validateQuota(quota);
		loadVolume(volumeIDString);

		long oldval = volume.getQuota().getQuota();

		volume.setQuota(new Quota(new Double(quota).longValue()));
		storeVolume(volume);

		return oldval;
	}
	
	/**
	 * Sets the StoragePool ID to be applied on Volume. If the StoragePool changes and there are
	 * existing Hosts that are assigned to this volume, then a ServerException is thrown.
	 * @param volumeIDString UUID string of Volume
	 * @param storagePoolIDString UUID string of StoragePool
	 * @return old StoragePool UUID
	 * @throws ServerException
	 */
	public String setStoragePool(String volumeIDString, String storagePoolIDString) throws ServerException {
		
		requireSuperUser();
		loadVolume(volumeIDString);
		loadStoragePool(storagePoolIDString);

		StoragePool oldStoragePool = volume.getStoragePool();
	
		// if old StoragePool is the same as new StoragePool then don't need to perform any checks
		if( (oldStoragePool == null || !oldStoragePool.equals(this.storagePool)) && !BUServer.isStoragePoolChangeAllowed() ) {
			try {
				if( PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolume(volume) > 0 ) {
					throw new ServerException(messages[24]);
				}
			} catch (OMException e) {
				throw new ServerException( messages[25], e );
			} catch (OMNotFoundException e) {
				//ignore
			}
			
		}

		volume.setStoragePool(storagePool);
		storeVolume(volume);

		if( oldStoragePool == null ) {
			return "";
		}

		return oldStoragePool.getStoragePoolID().toString();
	}
	

	/**
	 * Returns the normalized max hosts; any negative value becomes -1.
	 * @param maxHosts
	 */
	protected int normalizeMaxHosts(int maxHosts) {
		if (maxHosts < 0) {
			if (logger.isDebugEnabled()) {
				logger.debug(messages[0]);
			}
			maxHosts = -1;
		}
		return maxHosts;
	}

	/**
	 * Inserts or updates a Volume into the BackupServer.
	 * @param v
	 * @throws ServerException
	 */
	protected void storeVolume(Volume v) throws ServerException {
		try {
			v.save();
		} catch (OMException e) {
			throw new ServerException( messages[11] + getMessage(e), e);
		}
	}

	protected void addUserVolumePermissions(User user, Volume volume) throws ServerException {
		if (user.isSuperUser()) {
			return;
		}
		UserVolumePermissions uvp = null;
		try {
			try {
				uvp = PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doGetByPK(user.getUserID(), volume.getVolumeID());
			} catch (OMNotFoundException e) {
				uvp = new UserVolumePermissions(user, volume);
			}
			uvp.save();
		} catch (OMException e) {
			throw new ServerException( messages[28] + user.getUsername() + messages[29] + volume.getVolumeName() + messages[4] + getMessage(e), e);
		}
	}

	protected void removeUserVolumePermissions(User user, Volume volume) throws ServerException {
		try {
			UserVolumePermissions uvp = PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doGetByPK(user.getUserID(), volume.getVolumeID());
			PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doDelete(uvp);
		} catch (OMException e) {
			throw new ServerException( messages[5] + user.getUsername() + messages[3] + volume.getVolumeName() + messages[4] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			//ignore
		}
	}

	protected int removeAllUserVolumePermissions(Volume volume) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doDeleteAllByVolume(volume.getVolumeID());
		} catch (OMException e) {
			throw new ServerException( messages[21] + volume.getVolumeName() + messages[4] + getMessage(e), e);
		}
	}

	/**
	 * Checks to make sure volumeName is valid.
	 * @param volumeName volume name to check.
	 * @param isNameChanging flag to set to check for duplicate name.
	 * @throws ServerException
	 */
	protected void validateVolumeName(String volumeName, boolean isNameChanging) throws ServerException {
		
		if (volumeName.trim().length() == 0) {
			throw new ServerException( messages[23]);
		}
		
		if (isNameChanging && isDuplicateVolumeName(volumeName) ) {
			throw new ServerException( messages[22]);
		}
	}

	/**
	 * Make sure quota size is valid.
	 * @param quota size in bytes.
	 * @throws ServerException
	 */
	protected void validateQuota(double quota) throws ServerException {
		if (quota < 0 && quota != -1) {
			throw new ServerException( messages[20]);
		}
	}

	protected boolean isDuplicateVolumeName(String volumeName) throws ServerException{
		boolean ret = false;
		try {
			PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByVolumeName(volumeName);
			ret = true;
		} catch (OMException e) {
			throw new ServerException( messages[1] + getMessage(e) );

		} catch (OMNotFoundException e) {
			ret=false;
		}
		return ret;
	}

	protected void requireSuperUser() throws ServerException {
		if (!user.isSuperUser()) {
			throw new ServerException( user.getUsername() + messages[2]);
		}
	}

	protected void requireCanUseVolume() throws ServerException {
		if (!user.canUseVolume(volume)) {
			throw new ServerException( user.getUsername() + messages[32] + volume.getVolumeName() + messages[10]);
		}
	}

	@Override
	protected void loadStoragePool(String storagePoolIDString) throws ServerException {
		this.storagePool = getStoragePoolByID(storagePoolIDString);
	}

	protected StoragePool getStoragePoolByID(String storagePoolIDString) throws ServerException {
		StoragePool ret = null;
		UUID poolID = null;
		try {
			poolID = new UUID(storagePoolIDString);
			ret = PeerClientFactory.getPeerClientFactory().getStoragePoolPeerClient().doGetByPK(poolID);
			if( ret == null ) {
				throw new ServerException(messages[15]);
			}
		} catch (UUIDFormatException e) {
			throw new ServerException(messages[14]);
		} catch (OMNotFoundException e) {
			throw new ServerException( messages[13]);
		} catch (OMException e) {
			throw new ServerException( messages[12], e);
		}
		return ret;
	}

	/**
	 * Decodes an obfuscated message string by XOR with a repeating five value key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 9;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 59;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 80;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	private static final String[] messages = new String[] {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};
}
