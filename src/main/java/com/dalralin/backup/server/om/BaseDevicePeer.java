/*
 * Maps rows of one device table to BaseDevice objects, built as Disk or Partition depending on a
 * type column. A static initializer sets the table and column names and a set of text fragments,
 * then setup() joins them into the SQL for key lookups, single-row deletes and deleting every
 * device of a host. Lookup and delete each come as two overloads: one opens an embedded connection
 * and closes it, the other uses the caller's connection and closes only its own statement. A
 * device is keyed by its path plus the most and least significant 64 bits of its host's ID, bound
 * in that order as parameters 1 to 3.
 */
package com.dalralin.backup.server.om;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class BaseDevicePeer extends Peer
{
  private static final long serialVersionUID = 1L;
  private static transient Logger logger;
  /**
   * Set once by the static initializer. Each *_COL field is a bare column name, and the field of
   * the same name without the suffix is that column joined to TABLE_NAME.
   */
  protected static String TABLE_NAME;
  protected static String DEVICE_PATH_COL;
  protected static String DEVICE_MOUNT_POINT_COL;
  protected static String HOST_ID_MOST_COL;
  protected static String HOST_ID_LEAST_COL;
  protected static String DEVICE_FLAGS_COL;
  protected static String DEVICE_TYPE_COL;
  protected static String DEVICE_SIZE_COL;
  protected static String DEVICE_PATH;
  protected static String DEVICE_MOUNT_POINT;
  protected static String HOST_ID_MOST;
  protected static String HOST_ID_LEAST;
  protected static String DEVICE_FLAGS;
  protected static String DEVICE_TYPE;
  protected static String DEVICE_SIZE;
  /**
   * Filled by setup(), which the static initializer calls after every name above is set.
   */
  protected static String SELECT_PK_WHERE_CLAUSE;
  protected static String DELETE_WHERE_CLAUSE;
  protected static String DELETE_STATEMENT;
  protected static String SELECT_STATEMENT;
  protected static String SELECT_PK_STATEMENT;
  protected static String DELETE_ALL_HOST_ID_STATEMENT;
  /**
   * Eighteen fragments that setup() joins into SQL, also used as log and exception message text.
   */
  private static final String[] decodedStrings;
  static
  {
    String[] arrayOfString = new String[18];
    int j = 0;
    String s = "";
    int i = -1;
    // Fills slots 0 to 17 in order: i starts at -1, so the first pass takes the default branch
    // into slot 0, and each case k after that fills slot k + 1.
    label100:
    while (true)
    {
      // Every entry goes through decodeToChars and then decodeToString.
      String localString1 = decodeToString(decodeToChars(s));
      switch (i)
      {
      default:
        arrayOfString[j] = localString1;
        j = 1;
        s = "";
        i = 0;
        continue;
      case 0:
        arrayOfString[j] = localString1;
        j = 2;
        s = "";
        i = 1;
        continue;
      case 1:
        arrayOfString[j] = localString1;
        j = 3;
        s = "";
        i = 2;
        continue;
      case 2:
        arrayOfString[j] = localString1;
        j = 4;
        s = "";
        i = 3;
        continue;
      case 3:
        arrayOfString[j] = localString1;
        j = 5;
        s = "";
        i = 4;
        continue;
      case 4:
        arrayOfString[j] = localString1;
        j = 6;
        s = "";
        i = 5;
        continue;
      case 5:
        arrayOfString[j] = localString1;
        j = 7;
        s = "";
        i = 6;
        continue;
      case 6:
        arrayOfString[j] = localString1;
        j = 8;
        s = "";
        i = 7;
        continue;
      case 7:
        arrayOfString[j] = localString1;
        j = 9;
        s = "";
        i = 8;
        continue;
      case 8:
        arrayOfString[j] = localString1;
        j = 10;
        s = "";
        i = 9;
        continue;
      case 9:
        arrayOfString[j] = localString1;
        j = 11;
        s = "";
        i = 10;
        continue;
      case 10:
        arrayOfString[j] = localString1;
        j = 12;
        s = "";
        i = 11;
        continue;
      case 11:
        arrayOfString[j] = localString1;
        j = 13;
        s = "";
        i = 12;
        continue;
      case 12:
        arrayOfString[j] = localString1;
        j = 14;
        s = "";
        i = 13;
        continue;
      case 13:
        arrayOfString[j] = localString1;
        j = 15;
        s = "";
        i = 14;
        continue;
      case 14:
        arrayOfString[j] = localString1;
        j = 16;
        s = "";
        i = 15;
        continue;
      case 15:
        arrayOfString[j] = localString1;
        j = 17;
        s = "";
        i = 16;
        continue;
      case 16:
        arrayOfString[j] = localString1;
        // Case 16 fills slot 17, the last of the 18, and leaves the loop.
        break label100;
      }
    }
    // Must be set before setup() runs, since every statement builder reads from this array.
    decodedStrings = arrayOfString;
    logger = Logger.getLogger(BaseDevicePeer.class.getName());
    String str2 = "";
    i = -1;
    // Same stepping as the first loop: the default branch sets TABLE_NAME, and cases 0 to 5 set
    // the column names in declaration order.
    label300:
    while (true)
    {
      String str4 = decodeToString(decodeToChars(str2));
      switch (i)
      {
      default:
        TABLE_NAME = str4;
        str2 = "";
        i = 0;
        continue;
      case 0:
        DEVICE_PATH_COL = str4;
        str2 = "";
        i = 1;
        continue;
      case 1:
        DEVICE_MOUNT_POINT_COL = str4;
        str2 = "";
        i = 2;
        continue;
      case 2:
        HOST_ID_MOST_COL = str4;
        str2 = "";
        i = 3;
        continue;
      case 3:
        HOST_ID_LEAST_COL = str4;
        str2 = "";
        i = 4;
        continue;
      case 4:
        DEVICE_FLAGS_COL = str4;
        str2 = "";
        i = 5;
        continue;
      case 5:
        DEVICE_TYPE_COL = str4;
        str2 = "";
        i = 6;
        continue;
      case 6:
        DEVICE_SIZE_COL = str4;
        // The qualified names need TABLE_NAME and all seven columns, so they are built only in the
        // last case.
        DEVICE_PATH = TABLE_NAME + "" + DEVICE_PATH_COL;
        DEVICE_MOUNT_POINT = TABLE_NAME + "" + DEVICE_MOUNT_POINT_COL;
        HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
        HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
        DEVICE_FLAGS = TABLE_NAME + "" + DEVICE_FLAGS_COL;
        DEVICE_TYPE = TABLE_NAME + "" + DEVICE_TYPE_COL;
        DEVICE_SIZE = TABLE_NAME + "" + DEVICE_SIZE_COL;
        SELECT_PK_WHERE_CLAUSE = null;
        DELETE_WHERE_CLAUSE = null;
        DELETE_STATEMENT = null;
        SELECT_STATEMENT = null;
        SELECT_PK_STATEMENT = null;
        DELETE_ALL_HOST_ID_STATEMENT = null;
        // Runs last because the where clauses and statements read the qualified names and the
        // fragment array set above.
        setup();
        break label300;
      }
    }
  }
  
  /**
   * Order matters: SELECT_PK_STATEMENT copies SELECT_STATEMENT and SELECT_PK_WHERE_CLAUSE, and
   * DELETE_STATEMENT copies DELETE_WHERE_CLAUSE. Building either before its inputs would fail,
   * because new StringBuffer(null) throws NullPointerException and append(null) inserts the text
   * "null".
   */
  protected static void setup()
  {
    SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
    DELETE_WHERE_CLAUSE = initDeleteWhereClause();
    
    // Names this table, HostPeer's table and VolumePeer's table, with fragment 6 between each
    // pair.
    SELECT_STATEMENT = decodedStrings[15] + TABLE_NAME + decodedStrings[6] + HostPeer.TABLE_NAME + decodedStrings[6] + VolumePeer.TABLE_NAME;
    DELETE_STATEMENT = initDeleteStatement();
    SELECT_PK_STATEMENT = initSelectPKStatement();
    // Carries two parameters, bound by doDeleteAllHost as the host ID's most and then least
    // significant bits.
    DELETE_ALL_HOST_ID_STATEMENT = decodedStrings[13] + TABLE_NAME + decodedStrings[16] + HOST_ID_MOST + decodedStrings[2] + HOST_ID_LEAST + decodedStrings[17] + "";
  }
  
  protected static String initSelectPKStatement()
  {
    // Reads SELECT_STATEMENT, so it must run after that field is built.
    StringBuffer localStringBuffer = new StringBuffer(SELECT_STATEMENT);
    localStringBuffer.append(" ");
    localStringBuffer.append(SELECT_PK_WHERE_CLAUSE);
    return localStringBuffer.toString();
  }
  
  protected static String initDeleteStatement()
  {
    // Uses fragment 13, the same start as DELETE_ALL_HOST_ID_STATEMENT, followed by the table name
    // and the single-row where clause.
    StringBuffer localStringBuffer = new StringBuffer(decodedStrings[13]);
    localStringBuffer.append(TABLE_NAME).append(" ").append(DELETE_WHERE_CLAUSE);
    return localStringBuffer.toString();
  }
  
  protected static String initSelectPKWhereClause()
  {
    // Starts with the same three key columns, in the same order, as the delete clause, so psSetPK
    // can bind parameters 1 to 3 for either statement.
    StringBuffer localStringBuffer = new StringBuffer(decodedStrings[1]);
    localStringBuffer.append(DEVICE_PATH).append(decodedStrings[2]);
    localStringBuffer.append(HOST_ID_MOST).append(decodedStrings[2]);
    localStringBuffer.append(HOST_ID_LEAST).append(decodedStrings[2]);
    


    // Pairs each half of this table's host ID with HostPeer's, and then VolumePeer's volume ID
    // halves with HostPeer's, linking the three tables listed in SELECT_STATEMENT.
    localStringBuffer.append(HostPeer.HOST_ID_MOST).append(decodedStrings[11]);
    localStringBuffer.append(HOST_ID_MOST).append(decodedStrings[10]);
    localStringBuffer.append(HostPeer.HOST_ID_LEAST).append(decodedStrings[11]);
    localStringBuffer.append(HOST_ID_LEAST).append(decodedStrings[10]);
    

    localStringBuffer.append(VolumePeer.VOLUME_ID_MOST).append(decodedStrings[11]);
    localStringBuffer.append(HostPeer.VOLUME_ID_MOST).append(decodedStrings[10]);
    localStringBuffer.append(VolumePeer.VOLUME_ID_LEAST).append(decodedStrings[11]);
    localStringBuffer.append(HostPeer.VOLUME_ID_LEAST).append("");
    return localStringBuffer.toString();
  }
  
  protected static String initDeleteWhereClause()
  {
    // Covers only the key columns: path, then the two host ID halves.
    StringBuffer localStringBuffer = new StringBuffer(decodedStrings[1]);
    localStringBuffer.append(DEVICE_PATH).append(decodedStrings[2]);
    localStringBuffer.append(HOST_ID_MOST).append(decodedStrings[2]);
    
    localStringBuffer.append(HOST_ID_LEAST).append(decodedStrings[0]);
    return localStringBuffer.toString();
  }
  
  @Override
  protected void psSetPK(BaseObject paramBaseObject, PreparedStatement paramPreparedStatement)
    throws SQLException
  {
    // Binding order must follow the where clauses: 1 is the path, 2 the host ID's most significant
    // bits, 3 its least significant bits.
    BaseDevice localBaseDevice = (BaseDevice)paramBaseObject;
    String str = localBaseDevice.getDevicePath();
    paramPreparedStatement.setString(1, str);
    paramPreparedStatement.setLong(2, localBaseDevice.getHost().getHostID().getMostSignificantBits());
    paramPreparedStatement.setLong(3, localBaseDevice.getHost().getHostID().getLeastSignificantBits());
  }
  @Override
  protected void _doInsertPS(BaseObject paramBaseObject, PreparedStatement paramPreparedStatement)
    throws OMException
  {
    try
    {
      // obj2Statement fills the insert parameters, and executeUpdate runs the insert.
      obj2Statement(paramBaseObject, paramPreparedStatement);
      paramPreparedStatement.executeUpdate();
    }
    catch (SQLException localSQLException)
    {
      throw new OMException(decodedStrings[5], localSQLException);
    }
    // Reached only after a successful insert, because any SQLException is rethrown as OMException
    // first.
    markObjectSaved(paramBaseObject);
  }
  /**
   * Closes the connection in finally, so it is released even when the lookup throws
   * OMNotFoundException.
   */
  public static BaseDevice doGetBaseDeviceByPK(String paramString, Host paramHost)
    throws OMException, OMNotFoundException
  {
    Connection localConnection = null;
    BaseDevice localBaseDevice;
    try
    {
      localConnection = DataEngine.getEmbeddedConnection();
      localBaseDevice = doGetBaseDeviceByPK(paramString, paramHost, localConnection);
    }
    catch (SQLException localSQLException)
    {
      // Only getting the connection can throw SQLException here, since the overload below wraps
      // its own.
      throw new OMException(decodedStrings[3], localSQLException);
    }
    finally
    {
      closeConnection(localConnection);
    }
    return localBaseDevice;
  }
  /**
   * The caller keeps ownership of the connection; only the prepared statement is closed here.
   */
  public static BaseDevice doGetBaseDeviceByPK(String paramString, Host paramHost, Connection paramConnection)
    throws OMException, OMNotFoundException
  {
    PreparedStatement localPreparedStatement = null;
    BaseDevice localBaseDevice = null;
    try
    {
      localPreparedStatement = prepareSelectStatement(paramConnection, SELECT_PK_STATEMENT);
      localBaseDevice = doGetBaseDeviceByPKPS(paramString, paramHost, localPreparedStatement);
    }
    catch (SQLException localSQLException)
    {
      throw new OMException(decodedStrings[4], localSQLException);
    }
    finally
    {
      closePreparedStmt(localPreparedStatement);
    }
    return localBaseDevice;
  }
  private static BaseDevice doGetBaseDeviceByPKPS(String paramString, Host paramHost, PreparedStatement paramPreparedStatement)
    throws OMException, OMNotFoundException
  {
    ResultSet localResultSet = null;
    BaseDevice localBaseDevice1 = null;
    BaseDevice localBaseDevice2 = null;
    // The guard skips building the message when debug logging is off.
    if (logger.isDebugEnabled()) {
      logger.debug(decodedStrings[9] + paramString + decodedStrings[6] + paramHost.getHostID().toString() + "");
    }
    try
    {
      paramPreparedStatement.setString(1, paramString);
      paramPreparedStatement.setLong(2, paramHost.getHostID().getMostSignificantBits());
      paramPreparedStatement.setLong(3, paramHost.getHostID().getLeastSignificantBits());
      localResultSet = paramPreparedStatement.executeQuery();
      // With no rows, the getOMNFE() exception tells the caller the key was not found.
      if (!localResultSet.next()) {
        throw getOMNFE();
      }
      // newBaseDeviceForRS picks the subclass from the type column, then that object's own peer
      // reads the row, so Disk and Partition fields are read by their own peers.
      localBaseDevice2 = newBaseDeviceForRS(localResultSet);
      localBaseDevice2.getPeer().rs2Obj(localBaseDevice2, localResultSet);
      localBaseDevice1 = localBaseDevice2;
      // The key must match one row at most; a second row is an error rather than being ignored.
      if (localResultSet.next()) {
        throw new OMException(decodedStrings[8]);
      }
    }
    catch (SQLException localSQLException)
    {
      throw new OMException(decodedStrings[7], localSQLException);
    }
    finally
    {
      // Closed in finally, so the cursor is released on each path, including the not-found and
      // duplicate throws.
      closeResultSet(localResultSet);
    }
    return localBaseDevice1;
  }
  public static BaseDevice newBaseDeviceForRS(ResultSet paramResultSet)
    throws OMException
  {
    BaseDevice localBaseDevice = null;
    int i = -1;
    try
    {
      // Reads the bare column name, not the table-qualified one. Under JDBC, SQL NULL reads as 0
      // here.
      i = paramResultSet.getInt(DEVICE_TYPE_COL);
    }
    catch (SQLException localSQLException)
    {
      throw new OMException(decodedStrings[12], localSQLException);
    }
    // Any value that isValidDisk rejects, including unknown codes, produces a Partition. Both are
    // created with a null argument and filled later by rs2Obj.
    if (BaseDevice.isValidDisk(i)) {
      localBaseDevice = new Disk(null);
    } else {
      localBaseDevice = new Partition(null);
    }
    return localBaseDevice;
  }
  public static int doDeleteAllHost(Host paramHost)
    throws OMException
  {
    Connection localConnection = null;
    int i;
    try
    {
      localConnection = DataEngine.getEmbeddedConnection();
      i = doDeleteAllHost(paramHost, localConnection);
    }
    catch (SQLException localSQLException)
    {
      throw new OMException(decodedStrings[3], localSQLException);
    }
    finally
    {
      // Commits and closes the connection this overload opened; the two-argument form leaves that
      // to the caller.
      commitAndCloseConnection(localConnection);
    }
    return i;
  }
  public static int doDeleteAllHost(Host paramHost, Connection paramConnection)
    throws OMException
  {
    PreparedStatement localPreparedStatement = null;
    int i = 0;
    try
    {
      localPreparedStatement = prepareSelectStatement(paramConnection, DELETE_ALL_HOST_ID_STATEMENT);
      localPreparedStatement.setLong(1, paramHost.getHostID().getMostSignificantBits());
      localPreparedStatement.setLong(2, paramHost.getHostID().getLeastSignificantBits());
      // Returns the number of rows removed, which is 0 when the host has no devices.
      i = localPreparedStatement.executeUpdate();
    }
    catch (SQLException localSQLException)
    {
      throw new OMException(decodedStrings[14], localSQLException);
    }
    finally
    {
      closePreparedStmt(localPreparedStatement);
    }
    return i;
  }
  /**
   * These getters hand this class's static SQL and names to the shared Peer code. DATABASE_NAME
   * and PRIMARYKEY are not declared in this class.
   */
  @Override
  protected String getDATABASE_NAME()
  {
    return DATABASE_NAME;
  }
  @Override
  protected String getDELETE_STATEMENT()
  {
    return DELETE_STATEMENT;
  }
  @Override
  protected String getPRIMARYKEY()
  {
    return PRIMARYKEY;
  }
  @Override
  protected String getSELECT_PK_STATEMENT()
  {
    return SELECT_PK_STATEMENT;
  }
  @Override
  protected String getSELECT_STATEMENT()
  {
    return SELECT_STATEMENT;
  }
  @Override
  protected String getTABLE_NAME()
  {
    return TABLE_NAME;
  }
  @Override
  protected String getSELECT_PK_WHERE_CLAUSE()
  {
    return SELECT_PK_WHERE_CLAUSE;
  }
  private static char[] decodeToChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    // Strings of length 0 or 2 and up are returned unchanged; only a one-character string has that
    // character XORed with 0x71.
    if (arrayOfChar.length < 2)
    {
      if (arrayOfChar.length != 0)
      {
        arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x71));
      }
    }
    return arrayOfChar;
  }
  
  private static String decodeToString(char[] paramArrayOfChar)
  {
    char[] arrayOfChar = paramArrayOfChar;
    // Each character is XORed with one of five keys chosen by its position mod 5, so position 7
    // uses the third key, 74.
    for (int j = 0; j < arrayOfChar.length; j++)
    {
      int m;
      switch (j % 5)
      {
      case 0: 
        m = 75;
        break;
      case 1: 
        m = 15;
        break;
      case 2: 
        m = 74;
        break;
      case 3: 
        m = 4;
        break;
      default: 
        m = 113;
      }
      arrayOfChar[j] = ((char)(arrayOfChar[j] ^ m));
    }
    // intern() returns the shared canonical String instance for the result.
    return new String(arrayOfChar).intern();
  }
}
