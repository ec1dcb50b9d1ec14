/*
 * Decides whether the server counts as licensed by combining product-code, edition, trial,
 * pooled-evaluation, host-count, flagged-host and disk-usage checks into one stored boolean, and
 * answers per-feature limit questions from the loaded key data. A lazily created singleton runs
 * the full check once in its constructor, then starts a background thread that, after each wait of
 * up to ten minutes or when woken, reloads the keys and reruns the check. Feature lookups go to
 * the pooled evaluation check when the key is pooled, otherwise to the key info object. Host
 * counts come from HostPeer queries and are compared with feature values. shutdown sets a static
 * stop flag that the thread polls.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.keycheck.KeyExpirationCheck;
import com.dalralin.backup.server.keycheck.PooledLicenseCheck;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.EditionPolicy;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.key.LicenseChecker;
import com.dalralin.util.key.LicenseKeyInfo;
import com.dalralin.util.key.PooledLicenseFeatureList;
import com.dalralin.util.key.ProductCodeFormatter;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 *  Validates the license keys and host limits of the server. A value of
 *  4294967295L stands for an unlimited amount.
 */
public final class LicenseManager
implements LicenseChecker
{
  private static Logger log;
  private static final int RECHECK_INTERVAL_MS = 600000;
  /**
   * 600000 ms is ten minutes, the longest the refresh thread sleeps between rechecks unless it is
   * notified.
   */
  private static final int WAIT_TIMEOUT_MS = 600000;
  private static final int PRIMARY_TYPE_INDEX = 1;
  private static final int WEEK_MS = 604800000;
  private static final int TRIAL_HOURS = 1008;
  public static final String LICENSE_TRIAL_KEY;
  private static final int DAY_MS = 86400000;
  private static final int EVAL_HOURS = 144;
  private static final int LEASE_WEEK_MS = 604800000;
  private static final int LEASE_HOURS = 1008;
  /**
   * Shared key data; both checks below are built on this same instance, and findFeature chooses
   * between it and evalCheck.
   */
  private final LicenseKeyInfo keyManager = LicenseKeyInfo.getInstance();
  /**
   * Result of the most recent performLicenseCheck; false until the constructor's first check has
   * run.
   */
  private boolean licensed = false;
  private LicenseRefreshThread refreshThread = null;
  public static final String LICENSE_NAME;
  /**
   * Field initializers run before the constructor body, so both checks exist when resetChecks is
   * first called; they read the static key names, which the static block has already set.
   */
  private final KeyExpirationCheck trialCheck = new KeyExpirationCheck(keyManager, 1L, 1008L,
      LicenseManager.LICENSE_TRIAL_KEY);
  public static final String EVAL_LICENSE_KEY;
  private final PooledLicenseCheck evalCheck = new PooledLicenseCheck(keyManager, 144L, 7L,
      LicenseManager.EVAL_LICENSE_KEY);
  public static final String LICENSE_ERROR_MESSAGE;
  private static final int GRACE_DAY_MS = 86400000;
  private static final int CHECK_HOURS = 144;
  private static final int RENEWAL_WEEK_MS = 604800000;
  private static final int RENEWAL_HOURS = 1008;
  /**
   * Shared by the manager and its refresh thread; signalStop and shutdown set it and nothing here
   * clears it, so once set the thread exits at its next poll.
   */
  private static boolean stopRequested;
  /**
   * Guarded by the class lock taken by getInstance and shutdown.
   */
  private static LicenseManager instance;
  private static final String[] strings;
  
  /**
   * Runs before any instance exists, so the key-name constants and message table are ready for the
   * field initializers and every logging call.
   */
  static
  {
    LICENSE_NAME = decode("");
    EVAL_LICENSE_KEY = decode("");
    LICENSE_ERROR_MESSAGE = decode("");
    LICENSE_TRIAL_KEY = decode("");
    // Message table read by index across the class, for example index 2 for count failures and
    // indices 11 and 12 for an unlicensed result.
    String[] arrayOfString = new String[14];
    arrayOfString[0] = decode("");
    arrayOfString[1] = decode("");
    arrayOfString[2] = decode("");
    arrayOfString[3] = decode("");
    arrayOfString[4] = decode("");
    arrayOfString[5] = decode("");
    arrayOfString[6] = decode("");
    arrayOfString[7] = decode("");
    arrayOfString[8] = decode("");
    arrayOfString[9] = decode("");
    arrayOfString[10] = decode("");
    arrayOfString[11] = decode("");
    arrayOfString[12] = decode("");
    arrayOfString[13] = decode("");
    strings = arrayOfString;
    log = Logger.getLogger(LicenseManager.class.getName());
    stopRequested = false;
    instance = null;
  }
  
  // XOR-decodes an embedded string with a repeating five-value key.
  private static String decode(String s)
  {
    // XOR with a key that cycles by position; a char at index 7 uses the key for 7 % 5 = 2, which
    // is 112. Applying the same key again restores the input.
    char[] chars = s.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
      case 0:
        key = 18;
        break;
      case 1:
        key = 117;
        break;
      case 2:
        key = 112;
        break;
      case 3:
        key = 83;
        break;
      default:
        key = 12;
        break;
      }
      chars[index] ^= key;
    }
    // Interning returns the canonical pooled instance of each decoded string.
    return new String(chars).intern();
  }
  
  /**
   * Order matters: the checks are reset, the first full check runs on the caller's thread, and
   * only then does the refresh thread start, which waits a full interval before its first recheck.
   */
  private LicenseManager()
  {
    resetChecks();
    
    initLicense();
    

    this.refreshThread = new LicenseRefreshThread();
    this.refreshThread.start();
  }
  
  private void resetChecks()
  {
    this.trialCheck.reset();
    this.evalCheck.reset();
  }
  
  /**
   * The first caller blocks for the whole initial license check; later callers get the same
   * instance.
   */
  public static synchronized LicenseManager getInstance()
  {
    if (instance == null) {
      instance = new LicenseManager();
    }
    return instance;
  }
  
  /**
   * With an instance, signalStop sets the flag and wakes the thread; when branchFlag is false it
   * returns there, otherwise it falls through and sets the flag again. With no instance, only the
   * flag is set, so a thread created later would exit at its first poll.
   */
  public static synchronized void shutdown()
  {
    if (instance != null)
    {
      instance.signalStop();
      if (!BUServer.branchFlag) {
        return;
      }
    }
    stopRequested = true;
  }
  
  private void signalStop()
  {
    stopRequested = true;
    // notifyAll needs the thread object's monitor, the same monitor the thread waits on; setting
    // the flag first means the woken thread sees it when wait returns.
    synchronized (this.refreshThread)
    {
      this.refreshThread.notifyAll();
    }
  }
  
  private void initLicense()
  {
    performLicenseCheck();
    if ((isLicensed()) && 
      (log.isDebugEnabled())) {
      log.debug(strings[7]);
    }
  }
  
  public boolean isLicensed()
  {
    return this.licensed;
  }
  
  /**
   * When branchFlag is false, type 0 gives 3974883046L, type 1 gives 3974883053L and any other
   * type gives -1. When branchFlag is true, type 0 breaks out to the shared tail and, like type 1,
   * ends at -1, so every type yields -1.
   */
  public long getFeatureId(int hostType)
  {
    boolean bool = BUServer.branchFlag;
    long l;
    switch (hostType)
    {
    case 0: 
      l = 3974883046L;
      if (bool) {
        break;
      }
      return l;
    case 1: 
      break;
    default: 
      return -1L;
    }
    l = 3974883053L;
    if (!bool) {
      return l;
    }
    return -1L;
  }
  
  /**
   * Inverse of getFeatureId for its two ids; any other id gives -1.
   */
  public int getFeatureIndex(long featureId)
  {
    int i=-1;
    if (featureId == 3974883046L) {
      i = 0;
    }
    if (featureId == 3974883053L) {
      i = 1;
    }
    return i;
  }
  
  public long getFeatureValue(int hostType)
  {
    return getFeatureValue(getFeatureId(hostType));
  }
  
  /**
   * An invalid key or any configured disk limit makes every host feature unlimited; otherwise a
   * feature missing from the key yields 0, which allows no hosts.
   */
  public long getFeatureValue(long featureId)
  {
    if ((!this.keyManager.isKeyInvalid()) && (!hasDiskLimit()))
    {
      Feature feature=findFeature(featureId);
      if (feature != null) {
        return feature.getValue();
      }
      return 0L;
    }
    return 4294967295L;
  }
  
  public long getHostLimit()
  {
    return getFeatureValue(0);
  }
  
  public boolean hasHostRoom(int index)
    throws KeyException
  {
    return hasRoomFor(index, 0);
  }
  
  /**
   * The parameter c is how many hosts are about to be added. With a limit of 5 and 5 existing
   * hosts, c = 0 gives 5 > 5, false, so there is room; c = 1 gives 6 > 5, so there is not.
   */
  private boolean hasRoomFor(int index, int c)
    throws KeyException
  {
    int count = countHostsByType(index);
    if ((getFeatureValue(index) != 4294967295L) && (count + c > getFeatureValue(index))) {
      return false;
    }
    return true;
  }
  
  public int countHostsByFeature(long featureId)
    throws KeyException
  {
    // An id unknown to getFeatureIndex passes -1 on to the count query.
    return countHostsByType(getFeatureIndex(featureId));
  }
  
  public int countHostsByType(int hostType)
    throws KeyException
  {
    // Any failure of the count query is rethrown as a KeyException with the cause attached.
    HostPeer hostPeer=new HostPeer();
    try
    {
      return hostPeer.doCountHostsByType(hostType);
    }
    catch (Exception ex)
    {
      throw new KeyException(strings[2], ex);
    }
  }
  
  public boolean hasPrimaryHostRoom()
    throws KeyException
  {
    return hasHostRoom(0);
  }
  
  public boolean hasReplicaHostRoom()
    throws KeyException
  {
    return hasHostRoom(1);
  }
  
  public boolean canAddHost(int hostType)
    throws KeyException
  {
    return hasRoomFor(hostType, 1);
  }
  
  /**
   * True when at least one of the two host types can take one more host.
   */
  public boolean canAddAnyHost()
    throws KeyException
  {
    if ((!canAddHost(0)) && (!canAddHost(1))) {
      return false;
    }
    return true;
  }
  
  public boolean canAddPrimaryHost()
    throws KeyException
  {
    return canAddHost(0);
  }
  
  public boolean canAddReplicaHost()
    throws KeyException
  {
    return canAddHost(1);
  }
  
  public static String describeHostType(int hostType)
  {
    return strings[0] + Host.hostTypeToString(hostType) + "";
  }
  
  public int countFlag64Hosts()
    throws KeyException
  {
    try
    {
      // Only the total reported by the result is used; a not-found result counts as zero hosts,
      // while other lookup errors become a KeyException.
      return HostPeer.doGetByFlags(64, 0, 1).getTotalRecordsAvailable();
    }
    catch (OMException ex)
    {
      throw new KeyException(strings[2], ex);
    }
    catch (OMNotFoundException ex)
    {
      return 0;
    }
  }
  
  public long getFlag64Limit()
  {
    // Unlike host limits, this limit is not turned into unlimited by an invalid key or a disk
    // limit; an absent feature means 0.
    Feature feature = findFeature(3974883050L);
    if (feature != null) {
      return feature.getValue();
    }
    return 0L;
  }
  
  public boolean hasFlag64Room(int c)
    throws KeyException
  {
    int count = countFlag64Hosts();
    long limit = getFlag64Limit();
    // With a limit of 3 and 3 flagged hosts, c = 0 gives 3 <= 3, true, and c = 1 gives 4 <= 3,
    // false.
    return (limit == 4294967295L) || (count + c <= limit);
  }
  
  public boolean canAddFlag64Host()
    throws KeyException
  {
    return hasFlag64Room(0);
  }
  
  public boolean canAddFlag64Replica()
    throws KeyException
  {
    return hasFlag64Room(1);
  }
  
  public static final String getLicenseMessage()
  {
    return strings[8];
  }
  
  public int countFlag128Hosts()
    throws KeyException
  {
    try
    {
      return HostPeer.doGetByFlags(128, 0, 1).getTotalRecordsAvailable();
    }
    catch (OMException ex)
    {
      throw new KeyException(strings[2], ex);
    }
    catch (OMNotFoundException ex)
    {
      return 0;
    }
  }
  
  public long getFlag128Limit()
  {
    // Same rules as getFlag64Limit, for a different feature id.
    Feature feature = findFeature(3974883055L);
    if (feature != null) {
      return feature.getValue();
    }
    return 0L;
  }
  
  public boolean hasFlag128Room(int c)
    throws KeyException
  {
    int count = countFlag128Hosts();
    long limit = getFlag128Limit();
    return (limit == 4294967295L) || (count + c <= limit);
  }
  
  public boolean canAddFlag128Host()
    throws KeyException
  {
    return hasFlag128Room(0);
  }
  
  public boolean canAddFlag128Replica()
    throws KeyException
  {
    return hasFlag128Room(1);
  }
  
  public static final String getLicenseSummary()
  {
    return strings[1];
  }
  
  /**
   * Each check is evaluated and logged separately before the results are combined, so every
   * exceeded limit is reported, not just the first; a KeyException from any query propagates.
   */
  public boolean checkHostLimits()
    throws KeyException
  {
    boolean primaryOk=hasPrimaryHostRoom();
    if (!primaryOk)
    {
      log.fatal(describeHostType(0));
    }
    boolean replicaOk=hasReplicaHostRoom();
    if (!replicaOk)
    {
      log.fatal(describeHostType(1));
    }
    boolean flag64Ok=canAddFlag64Host();
    if (!flag64Ok) {
      log.fatal(getLicenseMessage());
    }
    return (primaryOk) && (replicaOk) && (flag64Ok);
  }
  
  /**
   * Fails when the server's product code differs from the key's, or when the edition policy
   * demands an edition the key's code is not in. With branchFlag false, a primary-edition failure
   * returns at once and the secondary-edition test is skipped.
   */
  public boolean checkLicenseKey()
  {
    boolean valid = true;
    long l = BUServer.getProductCode();
    long l1 = this.keyManager.getProductCode();
    if (l != l1)
    {
      valid = false;
      log.fatal(strings[4] + ProductCodeFormatter.format(l) + strings[3] + ProductCodeFormatter.format(l1) + "");
    }
    if ((EditionPolicy.requiresPrimaryEdition()) && (!isPrimaryEdition(l1)))
    {
      valid = false;
      log.fatal(strings[6]);
      if (!BUServer.branchFlag) {
        return valid;
      }
    }
    if ((EditionPolicy.requiresSecondaryEdition()) && (!isSecondaryEdition(l1)))
    {
      valid = false;
      log.fatal(strings[5]);
    }
    return valid;
  }
  
  public static boolean isPrimaryEdition(long productCode)
  {
    return (productCode == 3974885619L) || (productCode == 3974885620L) || (productCode == 3974885621L) || (productCode == 3974885622L);
  }
  
  public static boolean isSecondaryEdition(long productCode)
  {
    return (productCode == 3974885623L) || (productCode == 3974885624L) || (productCode == 3974885625L) || (productCode == 3974885626L);
  }
  
  public boolean isTrialActive()
  {
    return this.trialCheck.isActive();
  }
  
  public boolean isEnabled()
  {
    return true;
  }
  
  public boolean isEvalValid()
  {
    return this.evalCheck.isValid();
  }
  

  public boolean isKeyValid()
  {
    return !this.keyManager.isKeyInvalid();
  }
  
  public boolean isEvalPassing()
  {
    return this.evalCheck.isValid();
  }
  
  public String getEvalMessage()
  {
    return this.evalCheck.getMessage();
  }
  
  public boolean isTrialValid()
  {
    return trialCheck.isExpired();
  }
  
  public Date getTrialExpiry()
  {
    return this.trialCheck.getExpirationDate();
  }
  
  private boolean refreshEvalCheck()
  {
    this.evalCheck.check();
    return evalCheck.isValid();
  }
  
  /**
   * The trial check is re-evaluated first, then its expiry state is read.
   */
  protected boolean refreshTrialCheck()
  {
    this.trialCheck.check();
    return !this.trialCheck.isExpired();
  }
  
  protected boolean checkKeyPresent()
  {
    if (this.keyManager.isKeyInvalid())
    {
      LicenseManager.log.error(LICENSE_ERROR_MESSAGE);
      return false;
    }
    return true;
  }
  
  /**
   * An unlimited limit passes at once. Otherwise usage must be strictly below the limit. When the
   * usage query fails, the result is false if branchFlag is false and falls through to true if it
   * is true.
   */
  public boolean checkDiskUsage()
  {
    boolean withinLimit = false;
    long l=getDiskLimitBytes();
    if (l != 4294967295L) {
      try
      {
        withinLimit = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doSumDiskUsageAllVolumes() < l;
        if (!withinLimit)
        {
          log.fatal(strings[10]);
        }
        return withinLimit;
      }
      catch (OMException ex)
      {
        log.error(strings[9], ex);
        if (!BUServer.branchFlag) {
          return withinLimit;
        }
      }
    }
    withinLimit = true;
    return withinLimit;
  }
  
  /**
   * Example: a key value of 2 becomes 2 × 1073741824 = 2147483648 bytes; a missing feature or the
   * unlimited sentinel is returned as the sentinel.
   */
  public long getDiskLimitBytes()
  {
    long l=4294967295L;
    Feature f=findFeature(3974883052L);
    if (f != null)
    {
      l = f.getValue();
      if (l != 4294967295L) {
        // the key holds gigabytes
        l = 1073741824L*l;
      }
    }
    return l;
  }
  
  public boolean hasDiskLimit()
  {
    return getDiskLimitBytes() != 4294967295L;
  }
  
  public boolean isFeatureEnabled(long featureId)
    throws KeyException
  {
    Feature f=findFeature(featureId);
    
    return f != null && (f.getValueAsBoolean());
  }
  
  public boolean hasSpecialFeature()
    throws KeyException
  {
    return BUServer.isAdvancedEdition() || isFeatureEnabled(3974883054L);
  }
  
  /**
   * Editions other than standard and advanced pass without any check. If a query throws, the error
   * is logged, later checks in the try are skipped and ok keeps the value it had.
   */
  public boolean checkServerLimits()
  {
    boolean ok=true;
    if ((BUServer.isStandardEdition()) || (BUServer.isAdvancedEdition())) {
      try
      {
        ok &= checkHostLimits();
        ok &= checkDiskUsage();
      }
      catch (Exception ex)
      {
        log.error(strings[13], ex);
      }
    }
    return ok;
  }
  
  /**
   * Without loaded keys every flag stays false and the result is unlicensed. With keys, all five
   * checks run in order without short-circuiting, so each logs its own failures before the results
   * are combined.
   */
  public void performLicenseCheck()
  {
    boolean b = false;
    boolean i=false;
    boolean j=false;
    boolean k=false;
    boolean i1=false;
    if (this.keyManager.areKeysLoaded())
    {
      b=checkLicenseKey();
      i=refreshTrialCheck();
      k=refreshEvalCheck();
      i1=checkServerLimits();
      j=checkKeyPresent();
    }
    this.licensed=(b&&i&&j&&k&&i1);
    if (!isLicensed())
    {
      log.fatal(strings[12]);
      log.fatal(strings[11]);
    }
  }
  
  /**
   * Runs the reload and check on the caller's thread, under the refresh thread's monitor, so it
   * cannot interleave with a refresh started by the thread loop.
   */
  public void recheckLicense()
  {
    resetChecks();
    this.refreshThread.refreshLicense();
  }
  
  public void loadFeatures(PooledLicenseFeatureList keysToVerify)
  {
    this.evalCheck.loadFeatures(keysToVerify);
  }
  
  /**
   * Pooled keys take their features from the evaluation check; other keys use the key info object.
   */
  private Feature findFeature(long featureId)
  {
    if (this.keyManager.isPooled()) {
      return this.evalCheck.getFeature(featureId);
    }
    return this.keyManager.getFeature(featureId);
  }
  
  /**
   * An inner, non-static class, so it reaches the enclosing manager's key data and
   * performLicenseCheck.
   */
  private class LicenseRefreshThread
    extends Thread
  {
    private static final String[] strings;
    static {
      String[] arrayOfString = new String[2];
      arrayOfString[0] = decode("");
      arrayOfString[1] = decode("");
      strings = arrayOfString;
    }
    
    // XOR-decodes an embedded string with a repeating five-value key.
    private static String decode(String s)
    {
      char[] chars = s.toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int key;
        switch (index % 5)
        {
        case 0:
          key = 78;
          break;
        case 1:
          key = 116;
          break;
        case 2:
          key = 69;
          break;
        case 3:
          key = 2;
          break;
        default:
          key = 98;
          break;
        }
        chars[index] ^= key;
      }
      return new String(chars).intern();
    }
    
    public LicenseRefreshThread() {}
    
    @Override
    public void run()
    {
      // The stop flag is polled before and after each wait. A notify or timeout without a stop
      // request leads to a refresh, while an interrupt is logged and loops back without one.
      while (true)
      {
        try
        {
          if (LicenseManager.stopRequested)
          {
            if (LicenseManager.log.isDebugEnabled()) {
              LicenseManager.log.debug(strings[0]);
            }
            return;
          }
          synchronized (this)
          {
            wait(WAIT_TIMEOUT_MS);
            if (LicenseManager.stopRequested)
            {
              if (LicenseManager.log.isDebugEnabled()) {
                LicenseManager.log.debug(strings[0]);
              }
              return;
            }
          }
        }
        catch (InterruptedException ex)
        {
          if (LicenseManager.log.isDebugEnabled()) {
            LicenseManager.log.debug(strings[1]);
          }
          continue;
        }
        refreshLicense();
      }
    }
    
    /**
     * Reloading and checking under this monitor keeps each reload paired with the check that reads
     * it.
     */
    protected void refreshLicense() {
      synchronized (this) {
        LicenseManager.this.keyManager.reloadKeys();
        LicenseManager.this.performLicenseCheck();
      }
    }
  }
}
