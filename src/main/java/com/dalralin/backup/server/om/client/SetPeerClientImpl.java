/*
 * Gives set-level data operations to clients by handing each call to the matching static method on
 * SetPeer and returning its result. The one method with its own logic is doSave. It saves a Set
 * through an embedded database connection. For a new set it also marks the owning host as having
 * an active set and records the new set's id on it. It then commits and always closes the
 * connection in its finally block.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.DataEngine;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.om.SetPeer;
import com.dalralin.util.om.Records;

import java.sql.Connection;
import java.sql.SQLException;

public class SetPeerClientImpl extends PeerClientImpl implements SetPeerClient {

  @Override
  public int doChangeUsage(final com.dalralin.backup.server.om.Set insSet, long ins) throws OMException, OMNotFoundException {
    // The change is done by SetPeer; this method adds nothing to it.
    SetPeer.doChangeUsage(insSet, ins);
    // Always returns 0 whatever SetPeer did, so callers cannot read an affected-row count from it.
    return 0;
  }

  @Override
  public Records doGetAllHost(final com.dalralin.backup.server.om.Host insHost, int ins2, int ins3) throws OMException, OMNotFoundException {
    return SetPeer.doGetAllHost(insHost, ins2, ins3);
  }

  @Override
  public Records doGetAllHostIncludeDeleted(final com.dalralin.backup.server.om.Host insHost, int ins2, int ins3) throws OMException, OMNotFoundException {
    return SetPeer.doGetAllHostIncludeDeleted(insHost, ins2, ins3);
  }

  @Override
  public Records doGetByDisk(final com.dalralin.backup.server.om.StorageDisk insStorageDisk, int ins2, int ins3) throws OMException, OMNotFoundException {
    return SetPeer.doGetByDisk(insStorageDisk, ins2, ins3);
  }

  @Override
  public Records doGetByFlags(int ins, int ins2, int ins3) throws OMException, OMNotFoundException {
    return SetPeer.doGetByFlags(ins, ins2, ins3);
  }

  @Override
  public Records doGetByNotFlags(int ins, int ins2, int ins3) throws OMException, OMNotFoundException {
    return SetPeer.doGetByNotFlags(ins, ins2, ins3);
  }

  @Override
  public com.dalralin.backup.server.om.Set doGetByPK(long ins, final com.dalralin.backup.server.om.Host insHost) throws OMException, OMNotFoundException {
    return SetPeer.doGetByPK(ins, insHost);
  }

  @Override
  public com.dalralin.backup.server.om.Set doGetByPKIncludeDeleted(long ins, final com.dalralin.backup.server.om.Host insHost) throws OMException, OMNotFoundException {
    return SetPeer.doGetByPKIncludeDeleted(ins, insHost);
  }

  @Override
  public com.dalralin.backup.server.om.Set doLoadUsageAndQuota(final com.dalralin.backup.server.om.Set insSet) throws OMException, OMNotFoundException {
    return SetPeer.doLoadUsageAndQuota(insSet);
  }

  @Override
  public int doSetSetIsDeleted(long ins, final com.dalralin.util.uuid.UUID insUUID, boolean ins3) throws OMException, OMNotFoundException {
    // Marking a set deleted or undeleted is done entirely by SetPeer.
    SetPeer.doSetSetIsDeleted(ins, insUUID, ins3);
    // Always returns 0, as in doChangeUsage.
    return 0;
  }

  private static final String[] strings = new String[] {
      decode(""),
      decode(""),
      decode("")
  };

  // strings are stored XOR-obfuscated with a repeating five-value key
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 117;
          break;
        case 1:
          key = 34;
          break;
        case 2:
          key = 74;
          break;
        case 3:
          key = 124;
          break;
        default:
          key = 15;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  @Override
  public com.dalralin.backup.server.om.BaseObject doSave(final com.dalralin.backup.server.om.BaseObject insBaseObject)
  throws OMException {
    Connection connection = null;
    com.dalralin.backup.server.om.BaseObject baseObject = null;
    // The argument must be a Set; any other BaseObject fails here with a ClassCastException before
    // a connection is opened.
    com.dalralin.backup.server.om.Set set = (com.dalralin.backup.server.om.Set) insBaseObject;
    // The host is read before the save so it can be updated afterwards for a new set.
    com.dalralin.backup.server.om.Host host = set.getHost();
    // Captured before Peer.doSave runs, so the branch below uses the object's state from before
    // the save.
    final boolean flagNew = set.isNew();
    try {
      // create connection to save base object with
      connection = DataEngine.getEmbeddedConnection();
      if (connection == null) {
        // No connection means nothing can be saved, so this fails at once instead of failing later
        // on a null.
        throw new OMException(strings[2]);
      }
      // The set itself is saved on the connection opened above.
      baseObject = Peer.doSave(insBaseObject, connection);
      // for a new set, update the host's active set state and last set id and save it
      if (flagNew) {
        host.setHasActiveSet(true);
        // For example, a new set whose id is 42 leaves the host with last set id 42 and its
        // active-set flag true.
        host.setLastSetID(set.getSetID());
        // The host is saved through the one-argument overload, not through the connection opened
        // above.
        Peer.doSave(host);
      }
      // and commit it
      connection.commit();
    } catch (SQLException sqle) {
      // Any SQLException from the save or the commit is wrapped, keeping its cause.
      throw new OMException(strings[1], sqle);
    } finally {
      // close the connection
      if (connection != null) {
        try {
          connection.close();
        } catch (SQLException e) {
          // An exception thrown here from finally replaces any exception already on its way out of
          // the try block.
          throw new OMException(strings[0], e);
        }
      }
    }
    // Returns what Peer.doSave returned for the set; the host's save result is not returned.
    return baseObject;
  }

}
