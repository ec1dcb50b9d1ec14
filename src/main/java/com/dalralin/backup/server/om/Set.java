/*
 * Models one backup set of a host. It gives display strings, acts as an Option, and is a
 * LimitedResource whose usage is tracked through the set peer client. Usage is loaded with
 * loadUsageAndQuota; updateUsage sends a change to the peer and then applies it to the local
 * diskUsage. Free-space thresholds come from the control server, with fixed fallbacks if the call
 * fails. Two sets are equal when they have the same set ID and equal hosts, and hashCode follows
 * the same pair.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.Option;

public class Set
  extends BaseSet
  implements Option, LimitedResource
{
  private static final long serialVersionUID = 1L;
  public static final String SET_LABEL = decode("");
  public static final String ENCRYPTION_TYPE_BLOWFISH_STRING = decode("");
  public static final String ENCRYPTION_TYPE_NONE_STRING = decode("");
  public static final String DISK_USAGE_UNKNOWN_STRING = decode("");
  public static final String LIMITED_RESOURCE_TYPE = decode("");
  /**
   * Pieces joined by getFriendlyName.
   */
  private static final String lookupStrings[] = { decode(""), decode(""), decode("") };
  
  // Strings are kept XOR-masked in the class file and unmasked at class load.
  private static String decode(String encoded)
  {
    // Uses the same per-character XOR scheme as other model classes, but with this class's own
    // five masks, chosen by index mod 5.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
      case 0: 
        mask = 17;
        break;
      case 1: 
        mask = 112;
        break;
      case 2: 
        mask = 67;
        break;
      case 3: 
        mask = 45;
        break;
      default: 
        mask = 73;
      }
      chars[i] = ((char)(chars[i] ^ mask));
    }
    return new String(chars).intern();
  }
  
  public static double getMinMaxFreeSpace()
  {
    try
    {
      // A ServerException gives 0.0 instead of failing.
      return ControlServerClientFactory.getControlServerClient().getMinMaxFreeSpace();
    }
    catch (ServerException e) {}
    return 0.0D;
  }
  
  public static double getDefaultMaxFreeSpace()
  {
    try
    {
      // If the control server call throws ServerException, 0.05 is used.
      return ControlServerClientFactory.getControlServerClient().getDefaultMaxFreeSpace();
    }
    catch (ServerException e) {}
    return 0.05D;
  }
  
  protected Set(long id)
  {
    super(id);
    // Only this ID constructor runs the empty init.
    init();
  }
  
  public Set(Host host, int encryptionType, int compressionLevel, int compressionType, int verification)
  {
    super(host, encryptionType, compressionLevel, compressionType, verification);
  }
  
  private void init() {}
  
  public boolean isUnlimitedFreeSpace()
  {
    // -1.0 is the marker for unlimited, tested by exact equality.
    return this.maxFreeSpace == -1.0D;
  }
  
  public boolean isTheActiveSet()
  {
    // Needs host to be non-null. This set is active when its ID matches the host's active set ID.
    if (this.host.getActiveSetID() == this.setID) {
      return true;
    }
    return false;
  }
  
  public int getIncrementalCount()
    throws OMException
  {
    try
    {
      // Asks for a page of one record starting at 0 only to read the total count. Not-found counts
      // as 0; other OMExceptions propagate.
      return PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSet(this, 0, 1).getTotalRecordsAvailable();
    }
    catch (OMNotFoundException e) {}
    return 0;
  }
  
  public String getDiskUsageString()
  {
    // A diskUsage of -1 means unknown.
    if (this.diskUsage != -1L) {
      return Quota.getFriendlyDiskString(this.diskUsage);
    }
    return DISK_USAGE_UNKNOWN_STRING;
  }
  
  public String getEncryptionTypeString()
  {
    // Only type 1 gets the Blowfish label. isUsingEncryption treats every nonzero type as
    // encrypted, so type 2 would show the none label yet report encryption.
    if (this.encryptionType == 1) {
      return ENCRYPTION_TYPE_BLOWFISH_STRING;
    }
    return ENCRYPTION_TYPE_NONE_STRING;
  }
  
  public boolean isUsingEncryption()
  {
    return this.encryptionType != 0;
  }
  
  public boolean isUsingCompression()
  {
    return this.compressionType != 0;
  }
  
  public String getValue()
  {
    return Long.toString(this.setID);
  }
  
  public String getLabel()
  {
    // The label is the resource type followed by the set ID.
    return LIMITED_RESOURCE_TYPE + Long.toString(this.setID);
  }
  
  public boolean equals(Object obj)
  {
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof Set)) {
      return false;
    }
    Set set = (Set)obj;
    // Set IDs are compared first. Hosts are then compared with equals, which needs this set's host
    // to be non-null.
    if (set.getSetID() != getSetID()) {
      return false;
    }
    if (!getHost().equals(set.getHost())) {
      return false;
    }
    return true;
  }
  
  public int hashCode()
  {
    // Adds the set ID to the host's hash and hashes the sum as a Long. For example, ID 5 with host
    // hash 10 gives Long 15, whose hash is 15. Equal sets share both parts, so their hashes match.
    return new Long(getSetID() + getHost().hashCode()).hashCode();
  }
  
  public long getUsage()
  {
    return getDiskUsage();
  }
  
  public Quota getQuota()
  {
    // Builds a new Quota(-1L) on each call. No limit is stored or loaded for a set.
    return new Quota(-1L);
  }
  
  public void loadUsageAndQuota()
    throws ServerException
  {
    // Fetches a fresh copy but takes only its disk usage.
    Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doLoadUsageAndQuota(this);
    setDiskUsage(set.getDiskUsage());
  }
  
  public void updateUsage(long diff)
    throws ServerException
  {
    // A diff of zero skips the remote call. The local value changes only after the remote call
    // returns without throwing, and the diff is added to the cached value rather than reloaded.
    if (diff != 0L)
    {
      PeerClientFactory.getPeerClientFactory().getSetPeerClient().doChangeUsage(this, diff);
      setDiskUsage(this.diskUsage + diff);
    }
  }
  
  public String getType()
  {
    return LIMITED_RESOURCE_TYPE;
  }
  
  public Object getIdentifier()
  {
    // Combines set ID and host ID with a space, for example "5 <hostID>".
    return getSetID() + " " + getHost().getHostID().toString();
  }
  
  public String getFriendlyName()
  {
    return lookupStrings[2] + this.host.getHostName() + lookupStrings[0] + LIMITED_RESOURCE_TYPE + lookupStrings[1] + getSetID() + "";
  }
  
  public Object[] toArray()
  {
    // Order: set ID, host ID, compression level, encryption type, disk usage, creation time
    // formatted with the shared date format.
    return new Object[] {this.setID, 
      this.host.getHostID().toString(), 
      Integer.valueOf(this.compressionLevel), 
      Integer.valueOf(this.encryptionType), 
      Long.valueOf(this.diskUsage), 
      DateFormats.getDateFormat().format(this.timeSetCreated) };
  }
}
