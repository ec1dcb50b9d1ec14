/*
 * Exposes disk-safe administration for a host as remote-call methods: creating safes with or
 * without encryption, deleting them through a scheduled task, reading their properties as arrays
 * or maps, changing the compression level, free-space limit and passphrase, and starting
 * encryption setup. Each public method first loads the host or disk safe, then calls requireAdmin,
 * which checks this.user against this.host, so the load must run first. Inputs pass through the
 * validate methods before any field of the Set changes. Changes are persisted through
 * storeDiskSafe, which turns persistence failures into ServerException. Numeric IDs arrive and
 * leave as doubles and are turned back into longs with longValue.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.net.ProtocolConstants;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteSafeSetTask;
import com.dalralin.backup.server.task.EncryptionInitTask;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.web.screens.ScreenCounters.ScreenCounter;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * The host and disk safe used by each method are held in inherited instance fields, so the methods
 * of one instance share that state; the active-safe methods rely on this when they delegate to
 * getDiskSafe and getDiskSafeAsMap.
 */
public class DiskSafeApi extends BaseApi {
    /**
     * Creates an unencrypted safe by passing encryption type 0; the compressed flag follows the
     * level, so level 0 gives flag 0 and level 5 gives flag 1. All validation runs before the Set
     * is built, so a rejected level or limit stores nothing. The new set ID is returned widened to
     * a double.
     */
    public double addDiskSafe(String hostID, int compressionLevel, double maxFreeSpace) throws ServerException {
        loadHost(hostID);
        requireAdmin();
        validateCompressionLevel(compressionLevel);
        validateMaxFreeSpace(maxFreeSpace);
        boolean isComressed = compressionLevel > 0;
        diskSafe = new Set(host, 0, compressionLevel, isComressed ? 1 : 0, 0);
        diskSafe.setMaxFreeSpace(maxFreeSpace);
        storeDiskSafe(diskSafe);
        return diskSafe.getSetID();
    }

    /**
     * Key size is range-checked only for encryption type 1, so with type 0 any size is stored as
     * given. The passphrase is only checked for emptiness here and is not put on the Set; the
     * encryption itself is started later by runEncryptionSetup.
     */
    public double addDiskSafeWithEncryption(String hostID, int compressionLevel, double maxFreeSpace, int encryptionType, int encryptionKeySize, String encryptionPassphrase) throws ServerException {
        loadHost(hostID);
        requireAdmin();
        validateCompressionLevel(compressionLevel);
        validateMaxFreeSpace(maxFreeSpace);
        validateEncryptionType(encryptionType);
        validateKeySize(encryptionType, encryptionKeySize);
        validatePassphrase(encryptionPassphrase);
        boolean isCompressed = compressionLevel > 0;
        diskSafe = new Set(host, encryptionType, compressionLevel, isCompressed ? 1 : 0, 0);
        diskSafe.setEncryptionKeySize(encryptionKeySize);
        diskSafe.setMaxFreeSpace(maxFreeSpace);
        storeDiskSafe(diskSafe);
        return diskSafe.getSetID();
    }

    /**
     * Steps run in a fixed order: the deleted flag is saved, then the host's active-set flag is
     * cleared if needed, then the delete task is scheduled. A failure at a later step leaves the
     * earlier changes stored.
     */
    public double deleteDiskSafe(String hostID, double diskSafeId) throws ServerException {
        loadDiskSafe(hostID, diskSafeId);
        requireAdmin();
        diskSafe.setDeleted(true);
        try {
            storeDiskSafe(diskSafe);
        } catch (OMException e) {
            throw new ServerException(MARK_DISK_SAFE_DELETED_ERROR, e);
        }
        // A deleted safe cannot stay the host's active set, so the host is told it has none and
        // saved.
        if ((this.diskSafe.isTheActiveSet())) {
            this.host.setHasActiveSet(false);
            try {
                this.host.save();
            } catch (OMException e) {
                throw new ServerException(SET_ACTIVE_DISK_SAFE_ERROR);
            }
        }
        DeleteSafeSetTask task = new DeleteSafeSetTask(this.diskSafe.getSetID());
        long taskID;
        try {
            String encKey = null;
            // Only a TaskForSet carries a passphrase; for any other task the cron client receives
            // a null key.
            if ((task instanceof TaskForSet)) {
                encKey = ((TaskForSet) task).getPassphrase();
            }
            // The task is queued under the safe's own host and the calling user's name; the
            // returned task ID becomes the method's result.
            taskID = CrontabClientFactory.getCrontabClient().newTask(this.diskSafe.getHost(), task, null, this.user.getUsername(), encKey);
        } catch (CronException e) {
            throw new ServerException(CREATE_TASK_ERROR, e);
        }
        return taskID;
    }

    public Object[] getDiskSafeIDs(String hostID) throws ServerException {
        int counter = BaseApi.counter;
        loadHost(hostID);
        requireAdmin();
        Records l;
        try {
            // Requests every set of the host, from offset 0 up to Integer.MAX_VALUE entries; a
            // not-found result is reported as an error rather than as an empty array.
            l = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
        } catch (OMNotFoundException e) {
            throw new ServerException(NO_DISK_SAFES_FOUND_ERROR);
        }
        ArrayList r = new ArrayList();
        for (Set set : (Iterable<Set>) l) {
            // IDs are boxed as Long, so callers receive whole numbers and not the doubles used for
            // incoming IDs.
            r.add(Long.valueOf(set.getSetID()));
            if (counter != 0) {
                break;
            }
        }
        return r.toArray();
    }

    public Object[] getDiskSafe(String hostID, double setID) throws ServerException {
        // The double ID is truncated back to a long, so 12.0 becomes 12.
        loadDiskSafe(hostID, Double.valueOf(setID).longValue());
        requireAdmin();
        return this.diskSafe.toArray();
    }

    public java.util.Hashtable getDiskSafeAsMap(String hostID, double diskSafeID) throws ServerException {
        int counter = BaseApi.counter;
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();

        if (this.diskSafe == null) {
            throw new ServerException(NULL_DISK_SAFE_ERROR);
        }
        // Hashtable rejects null values, so a safe with no storage disk is reported with an empty
        // string instead of null.
        String storageDiskID = "";

        if (this.diskSafe.getStorageDisk() != null) {
            storageDiskID = this.diskSafe.getStorageDisk().getStorageDiskID().toString();
        }

        java.util.Hashtable r = new java.util.Hashtable();
        // Each value goes under a fixed slot of MAP_KEYS; slot 0 is never used as a key here,
        // because storeDiskSafe uses it as a message prefix.
        r.put(MAP_KEYS[2], this.diskSafe.getHost().getHostID().toString());
        r.put(MAP_KEYS[3], this.diskSafe.getSetID());
        r.put(MAP_KEYS[5], storageDiskID);
        r.put(MAP_KEYS[7], this.diskSafe.getCompressionLevel());
        r.put(MAP_KEYS[1], this.diskSafe.getDiskUsage());
        r.put(MAP_KEYS[4], this.diskSafe.getEncryptionKeySize());
        r.put(MAP_KEYS[10], this.diskSafe.getEncryptionType());
        r.put(MAP_KEYS[11], this.diskSafe.getEncryptionTypeString());
        r.put(MAP_KEYS[8], this.diskSafe.getIncrementalCount());
        r.put(MAP_KEYS[6], this.diskSafe.getMaxFreeSpace());
        // The creation time is sent as text in the shared DateFormats format, the same format
        // getTimeCreated returns.
        r.put(MAP_KEYS[9], DateFormats.getFormat().format(this.diskSafe.getTimeSetCreated()));
        if (ScreenCounter.count != 0) {
            counter++;
            BaseApi.counter = counter;
        }
        return r;
    }

    public double getActiveDiskSafeID(String hostID) throws ServerException {
        loadHost(hostID);
        requireAdmin();
        // An active set ID of -1 means the host has no active safe.
        if (this.host.getActiveSetID() == -1L) {
            throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
        }
        return this.host.getActiveSetID();
    }

    public Object[] getActiveDiskSafe(String hostID) throws ServerException {
        loadHost(hostID);
        requireAdmin();
        if (this.host.getActiveSetID() == -1L) {
            throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
        }
        // The long active ID is widened to a double to fit getDiskSafe's parameter and truncated
        // back inside it; the host is reloaded from its own ID.
        return getDiskSafe(host.getHostID().toString(), this.host.getActiveSetID());
    }

    public java.util.Hashtable getActiveDiskSafeAsMap(String hostID) throws ServerException {
        loadHost(hostID);
        requireAdmin();
        if (this.host.getActiveSetID() == -1L) {
            throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
        }
        return getDiskSafeAsMap(this.host.getHostID().toString(), this.host.getActiveSetID());
    }

    public int getCompressionLevel(String hostID, double diskSafeID) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        return this.diskSafe.getCompressionLevel();
    }

    /**
     * Returns the previous level, so changing from 3 to 6 returns 3; the new level is saved
     * immediately.
     */
    public int setCompressionLevel(String hostID, double diskSafeID, int compressionLevel) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        validateCompressionLevel(compressionLevel);
        int oldLevel = this.diskSafe.getCompressionLevel();
        this.diskSafe.setCompressionLevel(compressionLevel);
        storeDiskSafe(diskSafe);
        return oldLevel;
    }

    public double getMaxFreeSpace(String hostID, double diskSafeID) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        return this.diskSafe.getMaxFreeSpace();
    }

    /**
     * Returns the previous limit after the new one has been validated and saved.
     */
    public double setMaxFreeSpace(String hostID, double diskSafeID, double maxFreeSpace) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        validateMaxFreeSpace(maxFreeSpace);
        double oldFreeSpace = this.diskSafe.getMaxFreeSpace();
        this.diskSafe.setMaxFreeSpace(maxFreeSpace);
        storeDiskSafe(this.diskSafe);
        return oldFreeSpace;
    }

    /**
     * Only the new passphrase is checked for emptiness; the current one is passed unchecked to the
     * worker server, and the worker's integer result is returned as is.
     */
    public int setPassphrase(String hostID, double diskSafeID, String passphrase, String newPassphrase) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        validatePassphrase(newPassphrase);
        // Changing the passphrase needs an encrypted safe whose encryption setup has already
        // finished; these checks run in that order, so a safe without encryption reports that
        // error first.
        if (this.diskSafe.getEncryptionType() == 0) {
            throw new ServerException(NOT_USING_ENCRYPTION_ERROR);
        }
        if (!this.diskSafe.isEncryptInitDoneFinished()) {
            throw new ServerException(NOT_INITIALIZED_ERROR);
        }
        return getWorkerServerClient().changeEncryptionPassphrase(passphrase, newPassphrase, this.diskSafe);
    }

    public String getStorageDiskID(String hostID, double diskSafeID) throws ServerException {
        loadDiskSafe(hostID, diskSafeID);
        requireAdmin();
        // A safe with no storage disk is reported as an error here, unlike getDiskSafeAsMap, which
        // returns an empty string.
        if (this.diskSafe.getStorageDisk() == null) {
            throw new ServerException(NO_STORAGE_DISK_ERROR);
        }
        return this.diskSafe.getStorageDisk().getStorageDiskID().toString();
    }

    public String getTimeCreated(String hostID, double diskSafeID) throws ServerException {
        loadDiskSafe(hostID, diskSafeID);
        requireAdmin();
        return DateFormats.getFormat().format(this.diskSafe.getTimeSetCreated());
    }

    /**
     * The opposite of setPassphrase: setup is refused once encryption init has finished. The state
     * checks come before the passphrase check, so a wrong state takes precedence over an empty
     * passphrase.
     */
    public double runEncryptionSetup(String hostID, double diskSafeID, String passphrase) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        if (this.diskSafe.getEncryptionType() == 0) {
            throw new ServerException(NOT_USING_ENCRYPTION_ERROR);
        }
        if (this.diskSafe.isEncryptInitDoneFinished()) {
            throw new ServerException(FINISHED_ENCRYPTION_INIT_ERROR);
        }
        validatePassphrase(passphrase);
        EncryptionInitTask task = null;

        task = new EncryptionInitTask(this.diskSafe.getSetID(), passphrase);

        // Runs the init task against the loaded host and returns its run ID as a double.
        task.runFirstTime(this.host);
        return task.getTaskRunID();
    }

    public boolean isEncryptionInitDone(String hostID, double diskSafeID) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        return this.diskSafe.isEncryptInitDoneFinished();
    }

    /**
     * Reads this.host and this.user, so it is only meaningful after loadHost or loadDiskSafe.
     */
    protected void requireAdmin() throws ServerException {
        if (!this.user.canAdminHost(this.host)) {
            throw new ServerException(NOT_ADMIN_ERROR);
        }
    }

    /**
     * Every save goes through here so that OMException reaches the caller as a ServerException
     * built from the MAP_KEYS[0] prefix and the exception's message, with the cause kept.
     */
    protected void storeDiskSafe(Set set) throws ServerException {
        try {
            set.save();
        } catch (OMException e) {
            throw new ServerException(new StringBuilder().append(MAP_KEYS[0]).append(getMessage(e)).toString(), e);
        }
    }

    protected void validateCompressionLevel(int compressionLevel) throws ServerException {
        // Level 0 means no compression and is always accepted without asking ProtocolConstants.
        if (compressionLevel == 0) {
            return;
        }
        try {
            ProtocolConstants.checkLevel(compressionLevel);
        } catch (InvalidArgumentException e) {
            throw new ServerException(COMPRESSION_LEVEL_INVALID_ERROR);
        }
    }

    protected void validateEncryptionType(int encryptionType) throws ServerException {
        // Only types 0 and 1 are accepted; any other value, such as 2, is rejected.
        if ((encryptionType == 0) || (encryptionType == 1)) {
            return;
        }
        throw new ServerException(ENCRYPTION_TYPE_INVALID_ERROR);
    }

    protected void validateKeySize(int encryptionType, int encryptionKeySize) throws ServerException {
        if (encryptionType != 1) {
            return;
        }
        // Both bounds are inclusive: 32 and 448 pass, while 16 and 512 are rejected.
        if ((encryptionKeySize >= 32) && (encryptionKeySize <= 448)) {
            return;
        }
        throw new ServerException(ENCRYPTION_KEY_SIZE_INVALID_ERROR);
    }

    protected void validateMaxFreeSpace(double maxFreeSpace) throws ServerException {
        // -1.0 is accepted as a special value even though it is below the minimum from
        // Set.getMinMaxFreeSpace; any other value under that minimum is rejected.
        if ((maxFreeSpace < Set.getMinMaxFreeSpace()) && (maxFreeSpace != -1.0D)) {
            throw new ServerException(MAX_FREE_SPACE_INVALID_ERROR);
        }
    }

    protected void validatePassphrase(String passphrase) throws ServerException {
        // Only the empty string is rejected; a single space passes.
        if (passphrase.length() == 0) {
            throw new ServerException(PASSPHRASE_INVALID_ERROR);
        }
    }

    // Strings of this class are stored XOR-masked and unmasked at class load.
    private static String decode(String masked) {
        // The mask depends on the position modulo 5, so characters at positions 0, 5, 10 and so on
        // get the same mask; XOR with the same mask undoes itself.
        char[] chars = masked.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 60;
                    break;
                case 1:
                    mask = 30;
                    break;
                case 2:
                    mask = 122;
                    break;
                case 3:
                    mask = 84;
                    break;
                default:
                    mask = 32;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        // Interning makes each result the same String instance as any equal interned literal.
        return new String(chars).intern();
    }

    private static Logger logger = Logger.getLogger(DiskSafeApi.class.getName());
    private static final String MAX_FREE_SPACE_INVALID_ERROR = decode("");
    private static final String CREATE_TASK_ERROR = decode("");
    private static final String NULL_DISK_SAFE_ERROR = decode("");
    private static final String PASSPHRASE_INVALID_ERROR = decode("");
    private static final String COMPRESSION_LEVEL_INVALID_ERROR = decode("");
    private static final String NO_ACTIVE_DISK_SAFE_ERROR = decode("");
    private static final String ENCRYPTION_KEY_SIZE_INVALID_ERROR = decode("");
    private static final String NO_DISK_SAFES_FOUND_ERROR = decode("");
    private static final String NO_STORAGE_DISK_ERROR = decode("");
    private static final String NOT_ADMIN_ERROR = decode("");
    private static final String FINISHED_ENCRYPTION_INIT_ERROR = decode("");
    private static final String MARK_DISK_SAFE_DELETED_ERROR = decode("");
    private static final String SET_ACTIVE_DISK_SAFE_ERROR = decode("");
    private static final String NOT_INITIALIZED_ERROR = decode("");
    private static final String ENCRYPTION_TYPE_INVALID_ERROR = decode("");
    private static final String SAVE_DISK_SAFE_ERROR = decode("");
    private static final String NOT_USING_ENCRYPTION_ERROR = decode("");
    /**
     * Index 0 prefixes save errors in storeDiskSafe; indices 1 to 11 are the keys of the map built
     * by getDiskSafeAsMap.
     */
    private static final String[] MAP_KEYS = {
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
