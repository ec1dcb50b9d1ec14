/*
 * Exposes RPC operations that add, list, read, change and delete MySQL instance records belonging
 * to a backup host. Each public method first checks that the licensed module is enabled, then sets
 * the inherited host field, either through loadHost or from the loaded instance, and only then
 * calls checkPermissions, which reads host and user. Most inputs are trimmed and validated before
 * anything changes. Adding an instance or changing one of its directories runs a discovery task on
 * the control server before saving, so a failed discovery leaves the stored record untouched.
 * Error texts come from the strings table, which is built once when the class loads.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class MySQLInstanceApi extends BaseApi
{
  private static Logger logger = Logger.getLogger(MySQLInstanceApi.class.getName());
  /**
   * Built at class load through xorToChars and then xorToString, the same path each strings entry
   * takes.
   */
  public static String HANDLER_NAME = xorToString(xorToChars(""));
  /**
   * Indexed directly by the throw sites below; decodeStrings fills 25 slots, so indices 0 through
   * 24 are valid.
   */
  private static final String[] strings = decodeStrings();

  public String addLocalMySQLInstance(String hostId, String socketPath, String mysqlUser, String mysqlPass, String description)
    throws ServerException
  {
    checkKeyEnabled();
    // Order matters: loadHost sets the host that checkPermissions inspects, so it must run first.
    loadHost(hostId);
    checkPermissions();
    // trim on a null argument throws NullPointerException, so a missing parameter surfaces as that
    // rather than as a ServerException.
    description = description.trim();
    validateDescription(description);
    mysqlUser = mysqlUser.trim();
    validateMySQLUser(mysqlUser);
    mysqlPass = mysqlPass.trim();
    validateMySQLPass(mysqlPass);

    // socket type 1: local socket file, no port
    MYSQLInstance instance = new MYSQLInstance(host, socketPath, 1, -1, mysqlUser, mysqlPass, description);
    // Discovery runs before the save; if it throws, the new instance is never stored and no ID is
    // returned.
    doMySQLDiscovery(instance);
    saveMySQLInstance(instance);
    return instance.getMysqlInstanceID().toString();
  }

  public String addRemoteMySQLInstance(String hostId, String mysqlHost, Integer port, String mysqlUser, String mysqlPass, String description)
    throws ServerException
  {
    checkKeyEnabled();
    loadHost(hostId);
    checkPermissions();
    description = description.trim();
    validateDescription(description);
    mysqlHost = mysqlHost.trim();
    validateMySQLHost(mysqlHost);
    // Accepts 1 through 65534, so 3306 passes while 0 and 65535 are rejected.
    validatePortNumber(port);
    mysqlUser = mysqlUser.trim();
    validateMySQLUser(mysqlUser);
    mysqlPass = mysqlPass.trim();
    validateMySQLPass(mysqlPass);

    // socket type 2: remote host and port
    MYSQLInstance instance = new MYSQLInstance(host, mysqlHost, 2, port, mysqlUser, mysqlPass, description);
    doMySQLDiscovery(instance);
    saveMySQLInstance(instance);
    return instance.getMysqlInstanceID().toString();
  }

  public Object[] getMySQLInstanceIds(String hostId) throws ServerException {
    checkKeyEnabled();
    loadHost(hostId);
    checkPermissions();
    ArrayList ids = new ArrayList();
    try {
      // Passes 0 and Integer.MAX_VALUE as the range arguments so that the whole list for the host
      // is requested.
      List instances = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHost(host, 0, 2147483647);
      Iterator iterator = instances.iterator();
      while (iterator.hasNext()) {
        MYSQLInstance instance = (MYSQLInstance)iterator.next();
        ids.add(instance.getMysqlInstanceID().toString());
      }
    } catch (OMException e) {
      // A storage failure keeps the cause's message and chains the exception; not-found maps to a
      // fixed message.
      throw new ServerException(strings[0] + getMessage(e), e);
    } catch (OMNotFoundException e) {
      throw new ServerException(strings[1], e);
    }
    // IDs come back as strings in the order the peer client returned them; no instances gives an
    // empty array.
    return ids.toArray();
  }

  public int deleteMySQLInstance(String instanceId) throws ServerException {
    checkKeyEnabled();
    MYSQLInstance instance = loadMySQLInstance(instanceId);
    // The host comes from the stored instance, not from the caller, so permissions are checked
    // against the owning host.
    host = instance.getHost();
    checkPermissions();
    // The peer client's int result is passed back unchanged; no discovery or save follows a
    // delete.
    int result = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doDelete(instance);
    return result;
  }

  public String setCustomMySQLDataDirectory(String instanceId, String dataDir) throws ServerException {
    checkKeyEnabled();
    MYSQLInstance instance = loadMySQLInstance(instanceId);
    host = instance.getHost();
    checkPermissions();
    dataDir = dataDir.trim();
    String previous = instance.getMysqlDataDir();
    instance.setMysqlDataDir(dataDir);
    // An empty value after trimming clears the override flag and any other value sets it, so "  "
    // is stored as "" with the flag false.
    instance.setUserOverrideMySQLDataDir(dataDir.length() > 0);
    // Discovery sees the new directory; if it fails, the change exists only in memory and is never
    // saved.
    doMySQLDiscovery(instance);
    saveMySQLInstance(instance);
    // Returns the directory held before the change, which lets the caller restore it.
    return previous;
  }

  public String setCustomInnoDBDataDirectory(String instanceId, String dataDir) throws ServerException {
    checkKeyEnabled();
    MYSQLInstance instance = loadMySQLInstance(instanceId);
    host = instance.getHost();
    checkPermissions();
    dataDir = dataDir.trim();
    String previous = instance.getInnoDataDir();
    instance.setInnoDataDir(dataDir);
    instance.setUserOverrideInnoDBDataDir(dataDir.length() > 0);

    // Same rule as the data directory: discovery must succeed before the new value is saved.
    doMySQLDiscovery(instance);
    saveMySQLInstance(instance);
    return previous;
  }

  public String setCustomInnoDBLogDirectory(String instanceId, String logDir) throws ServerException {
    checkKeyEnabled();
    MYSQLInstance instance = loadMySQLInstance(instanceId);
    host = instance.getHost();
    checkPermissions();
    logDir = logDir.trim();
    String previous = instance.getInnoLogDir();
    instance.setInnoLogDir(logDir);
    instance.setUserOverrideInnoDBLogDir(logDir.length() > 0);
    doMySQLDiscovery(instance);
    saveMySQLInstance(instance);
    return previous;
  }

  public String setDescription(String instanceId, String description) throws ServerException {
    checkKeyEnabled();
    MYSQLInstance instance = loadMySQLInstance(instanceId);
    host = instance.getHost();
    checkPermissions();
    description = description.trim();
    validateDescription(description);
    String previous = instance.getDescription();
    instance.setDescription(description);
    // No discovery is needed, because the description does not affect how the server is reached.
    saveMySQLInstance(instance);
    return previous;
  }

  public String setMySQLHost(String instanceId, String mysqlHost) throws ServerException {
    checkKeyEnabled();
    MYSQLInstance instance = loadMySQLInstance(instanceId);
    host = instance.getHost();
    checkPermissions();
    // Only remote instances (type 2) keep a host name in the socket field; local ones keep a file
    // path there, which setMySQLSocketPath edits instead.
    if (instance.getSocketType() != 2) {
      throw new ServerException(strings[13]);
    }
    mysqlHost = mysqlHost.trim();
    validateMySQLHost(mysqlHost);
    String previous = instance.getMysqlSocket();
    instance.setMysqlSocket(mysqlHost);
    saveMySQLInstance(instance);

    return previous;
  }

  public String setMySQLPass(String instanceId, String mysqlPass) throws ServerException {
    checkKeyEnabled();
    MYSQLInstance instance = loadMySQLInstance(instanceId);
    host = instance.getHost();
    checkPermissions();
    mysqlPass = mysqlPass.trim();
    validateMySQLPass(mysqlPass);
    instance.setMysqlPass(mysqlPass);
    saveMySQLInstance(instance);

    // Returns an empty string rather than the old password.
    return "";
  }

  public int setMySQLPort(String instanceId, Integer port) throws ServerException {
    checkKeyEnabled();
    MYSQLInstance instance = loadMySQLInstance(instanceId);
    host = instance.getHost();
    checkPermissions();
    if (instance.getSocketType() != 2) {
      throw new ServerException(strings[9]);
    }
    validatePortNumber(port);
    // Returns the previous port, so the caller can report or restore it.
    int previousPort = instance.getMysqlPort();
    instance.setMysqlPort(port);
    saveMySQLInstance(instance);
    return previousPort;
  }

  public String setMySQLSocketPath(String instanceId, String socketPath) throws ServerException {
    checkKeyEnabled();
    MYSQLInstance instance = loadMySQLInstance(instanceId);
    host = instance.getHost();
    checkPermissions();
    if (instance.getSocketType() != 1) {
      throw new ServerException(strings[20]);
    }
    socketPath = socketPath.trim();
    validateSocketFilePath(socketPath);
    String previous = instance.getMysqlSocket();
    instance.setMysqlSocket(socketPath);
    saveMySQLInstance(instance);
    return previous;
  }

  public String setMySQLUser(String instanceId, String mysqlUser) throws ServerException {
    checkKeyEnabled();
    MYSQLInstance instance = loadMySQLInstance(instanceId);
    host = instance.getHost();
    checkPermissions();
    // Unlike the add methods, this validates and stores the user name without trimming it.
    validateMySQLUser(mysqlUser);
    String previous = instance.getMysqlUser();
    instance.setMysqlUser(mysqlUser);
    saveMySQLInstance(instance);
    return previous;
  }

  public Object[] getMySQLInstance(String instanceId) throws ServerException {
    checkKeyEnabled();
    MYSQLInstance instance = loadMySQLInstance(instanceId);
    host = instance.getHost();
    checkPermissions();
    // The field layout of the returned array is decided by MYSQLInstance.toArray.
    return instance.toArray();
  }

  protected void checkKeyEnabled() throws ServerException
  {
    try
    {
      // A disabled module and a KeyException during the check give two different messages; the
      // KeyException is not attached as the cause.
      if (!KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883050L))
      {
        throw new ServerException(strings[11]);
      }
    }
    catch (KeyException e) {
      throw new ServerException(strings[10]);
    }
  }

  protected void checkPermissions() throws ServerException
  {
    // Reads the inherited host and user fields, so callers must set host first; the module flag is
    // checked before browse rights.
    if (!host.isMySQLBackupModuleEnabled()) {
      throw new ServerException(strings[24]);
    }
    if (!user.canBrowseHost(host))
      throw new ServerException("" + user.getUsername() + strings[23]);
  }

  protected void doMySQLDiscovery(MYSQLInstance instance) throws ServerException
  {
    TaskRun run;
    try {
      // Gets back a TaskRun whose error and cancelled flags are then checked.
      run = ControlServerClientFactory.getControlServerClient().MYSQLDiscovery(user, host, instance);
    } catch (ServerException e) {
      logger.error(strings[5] + host.getHostID() + strings[8], e);
      // The original exception is logged together with the host ID, but only its message is
      // carried into the new exception.
      throw new ServerException(strings[6] + e.getMessage());
    }
    // An errored or cancelled run counts as a failure even though no exception was raised.
    if ((run.isError()) || (run.isCancelled()))
      throw new ServerException(strings[7]);
  }

  protected MYSQLInstance loadMySQLInstance(String instanceId) throws ServerException {
    UUID uuid = new UUID(instanceId);
    MYSQLInstance instance = null;
    try {
      instance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetByPK(uuid);
    } catch (OMException e) {
      throw new ServerException(strings[16], e);
    } catch (OMNotFoundException e) {
      throw new ServerException(strings[14] + instance + strings[15]);
    }
    return instance;
  }

  protected void saveMySQLInstance(MYSQLInstance instance) throws ServerException
  {
    try {
      // Used for both new and existing instances; only OMException is turned into a
      // ServerException.
      PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doSave(instance);
    } catch (OMException e) {
      throw new ServerException(strings[17], e);
    }
  }

  protected void validateDescription(String description) throws ServerException {
    if (description.isEmpty()) {
      throw new ServerException(strings[3]);
    }

    // Together with the empty check, a description must be 1 to 255 characters long after
    // trimming.
    if (description.length() > 255)
      throw new ServerException(strings[4]);
  }

  protected void validateMySQLUser(String mysqlUser) throws ServerException
  {
    if (mysqlUser.isEmpty()) {
      throw new ServerException(strings[19]);
    }

    if (mysqlUser.length() > 255)
      throw new ServerException(strings[18]);
  }

  protected void validateMySQLPass(String mysqlPass) throws ServerException
  {
    // There is no emptiness check, so an empty password is accepted; only a length above 255
    // fails.
    if (mysqlPass.length() > 255)
      throw new ServerException(strings[22]);
  }

  protected void validatePortNumber(Integer port) throws ServerException {
    if ((port.intValue() < 65535) && (port.intValue() >= 1))
      return;
    throw new ServerException(strings[12]);
  }

  protected void validateMySQLHost(String mysqlHost) throws ServerException {
    if (mysqlHost.isEmpty())
      throw new ServerException(strings[21]);
  }

  protected void validateSocketFilePath(String socketPath) throws ServerException
  {
    if (socketPath.isEmpty())
      throw new ServerException(strings[2]);
  }

  // single-character strings get an extra XOR on their only char
  private static char[] xorToChars(String value)
  {
    char[] chars = value.toCharArray();
    int length = chars.length;
    // A one-character value gets 'x' here and then the index-0 key in xorToString, two XORs in
    // all; longer values pass through unchanged.
    if (length == 1)
      chars[0] = (char)(chars[0] ^ 'x');
    return chars;
  }

  // XORs each char with a five-byte repeating key
  private static String xorToString(char[] chars) {
    int length = chars.length;
    for (int j = 0; j < length; j++) {
      int k;
      // j % 5 picks the key, so index 7 uses case 2 (28) and index 10 starts the cycle again with
      // 85.
      switch (j % 5) {
      case 0:
        k = 85;
        break;
      case 1:
        k = 29;
        break;
      case 2:
        k = 28;
        break;
      case 3:
        k = 26;
        break;
      default:
        k = 120;
      }

      chars[j] = (char)(chars[j] ^ k);
    }

    // intern returns the canonical pooled instance, so equal results share one String object.
    return new String(chars).intern();
  }

  private static String[] decodeStrings()
  {
    // The size 25 must cover the highest index used by any throw site above.
    String[] decoded = new String[25];
    for (int i = 0; i < decoded.length; i++) {
      decoded[i] = xorToString(xorToChars(""));
    }
    return decoded;
  }
}
