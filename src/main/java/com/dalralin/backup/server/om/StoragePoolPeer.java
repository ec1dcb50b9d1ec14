/*
 * Maps storage pool objects to and from rows of one database table, on top of the shared Peer
 * persistence base. The static initializer must set the column names before setup() runs, because
 * setup() builds the COLUMNS array and every SQL statement from them. Each public lookup has two
 * overloads. One opens an embedded connection, calls the overload that takes a connection, and
 * closes the connection in finally. That overload prepares a statement, binds the parameters and
 * hands row mapping to _doSelect or _doMultipleSelect, which call back into rs2Obj. Inserts bind
 * their values through obj2Statement, which uses the same column order as INSERT_STATEMENT.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

 public class StoragePoolPeer 
 extends Peer 
 { 
 
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(StoragePoolPeer.class.getName()); 
   /**
    * Table and bare column names, which rs2Obj uses to read result columns; the fields below them
    * join the table name and a column name into qualified names for the SQL text.
    */
   protected static String TABLE_NAME; 
   protected static String STORAGE_POOL_NAME_COL; 
   protected static String STORAGE_POOL_ID_MOST_COL; 
   protected static String STORAGE_POOL_ID_LEAST_COL; 
   protected static String CLUSTER_NODE_ID_MOST_COL; 
   protected static String CLUSTER_NODE_ID_LEAST_COL; 
   protected static String STORAGE_POOL_NAME; 
   protected static String STORAGE_POOL_ID_MOST; 
   protected static String STORAGE_POOL_ID_LEAST; 
   protected static String CLUSTER_NODE_ID_MOST; 
   protected static String CLUSTER_NODE_ID_LEAST; 
    
   /**
    * COLUMNS lists only the pool name and the two cluster node id halves. The pool id halves are
    * bound separately, through the primary key clauses and at insert positions 4 and 5.
    */
   protected static int numColumns; 
   protected static String[] COLUMNS;
   protected static String WHERE_CLAUSE; 
   protected static String SELECT_PK_WHERE_CLAUSE; 
private static String INSERT_STATEMENT; 
   protected static String UPDATE_STATEMENT; 
   protected static String DELETE_STATEMENT; 
   protected static String SELECT_STATEMENT; 
   protected static String SELECT_PK_STATEMENT;
   
   protected static String SELECT_ALL_ORDER_BY_NAME_STATEMENT;
   protected static String SELECT_STORAGE_POOL_NAME_STATEMENT;
   protected static String SELECT_ALL_BY_CLUSTER_NODE_STATEMENT;
   protected static String SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT;
   
   
   /**
    * Every statement field starts as null and is then assigned by setup(). The column name
    * assignments must stay above the call to setup(), or the statements would be built from null
    * names.
    */
   static  
   { 
	   TABLE_NAME = decodeToString(decodeToChars(""));
	   STORAGE_POOL_NAME_COL = decodeToString(decodeToChars(""));
	   STORAGE_POOL_ID_MOST_COL = decodeToString(decodeToChars(""));
	   STORAGE_POOL_ID_LEAST_COL = decodeToString(decodeToChars(""));
	   CLUSTER_NODE_ID_MOST_COL = decodeToString(decodeToChars(""));
	   CLUSTER_NODE_ID_LEAST_COL = decodeToString(decodeToChars(""));
       STORAGE_POOL_NAME =  TABLE_NAME +""+  STORAGE_POOL_NAME_COL ;
	   STORAGE_POOL_ID_MOST =  TABLE_NAME +""+  STORAGE_POOL_ID_MOST_COL ;
	   STORAGE_POOL_ID_LEAST =  TABLE_NAME +""+  STORAGE_POOL_ID_LEAST_COL ;
	   CLUSTER_NODE_ID_MOST =  TABLE_NAME +""+  CLUSTER_NODE_ID_MOST_COL ;
	   CLUSTER_NODE_ID_LEAST =  TABLE_NAME +""+  CLUSTER_NODE_ID_LEAST_COL ;

	   numColumns = 3;  
	   COLUMNS = null;
	   WHERE_CLAUSE = null;
	   SELECT_PK_WHERE_CLAUSE = null;
	   INSERT_STATEMENT = null;
	   UPDATE_STATEMENT = null;
	   DELETE_STATEMENT = null;
	   SELECT_STATEMENT = null;
	   SELECT_PK_STATEMENT = null;
       SELECT_ALL_ORDER_BY_NAME_STATEMENT = null;
       SELECT_STORAGE_POOL_NAME_STATEMENT = null;
       SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = null;
       SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT = null;
	  setup();
   } 


   /**
    * One throwaway peer instance is passed to the inherited init helpers. The insert text names
    * the pool name, the cluster node id high and low halves, and then the pool id high and low
    * halves, in the same order as parameters 1 to 5 in obj2Statement.
    */
   protected static void setup() 
   { 
	   StoragePoolPeer baseObjPeer = new StoragePoolPeer();

	   COLUMNS = new String[numColumns];  
	   COLUMNS[0] =  STORAGE_POOL_NAME ; 
	   COLUMNS[1] =  CLUSTER_NODE_ID_MOST ; 
	   COLUMNS[2] =  CLUSTER_NODE_ID_LEAST ; 

	   WHERE_CLAUSE = initWhereClause(); 
	   SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause(); 
	   UPDATE_STATEMENT = initUpdateStatement(baseObjPeer);
	   DELETE_STATEMENT = initDeleteStatement(baseObjPeer);
	   SELECT_STATEMENT= decodeToString(decodeToChars("")) + TABLE_NAME; 

	   INSERT_STATEMENT = decodeToString(decodeToChars("")) + TABLE_NAME + 
			   decodeToString(decodeToChars("")) + STORAGE_POOL_NAME + decodeToString(decodeToChars("")) + 
			   CLUSTER_NODE_ID_MOST + decodeToString(decodeToChars("")) + 
			   CLUSTER_NODE_ID_LEAST + decodeToString(decodeToChars("")) + 
			   STORAGE_POOL_ID_MOST + decodeToString(decodeToChars("")) + 
			   STORAGE_POOL_ID_LEAST+
			   decodeToString(decodeToChars("")); 
	   SELECT_PK_STATEMENT = initSelectPKStatement(baseObjPeer);
	   // The order of the column names in each query fixes its parameter positions. The name query
	   // binds the name at 1. The cluster node query binds the id halves at 1 and 2. The combined
	   // query binds the id halves at 1 and 2 and the name at 3.
	   SELECT_ALL_ORDER_BY_NAME_STATEMENT = SELECT_STATEMENT + " " + decodeToString(decodeToChars("")) + STORAGE_POOL_NAME + "";  
	   SELECT_STORAGE_POOL_NAME_STATEMENT = decodeToString(decodeToChars(""))+TABLE_NAME+decodeToString(decodeToChars(""))+STORAGE_POOL_NAME+decodeToString(decodeToChars("")) ;
	   SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = SELECT_STATEMENT + decodeToString(decodeToChars(""))+CLUSTER_NODE_ID_MOST+decodeToString(decodeToChars(""))+CLUSTER_NODE_ID_LEAST+decodeToString(decodeToChars(""))+decodeToString(decodeToChars(""))+STORAGE_POOL_NAME+"";
	   SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT = decodeToString(decodeToChars(""))+TABLE_NAME+decodeToString(decodeToChars(""))+CLUSTER_NODE_ID_MOST+decodeToString(decodeToChars(""))+CLUSTER_NODE_ID_LEAST+decodeToString(decodeToChars(""))+STORAGE_POOL_NAME+decodeToString(decodeToChars("")) ;
	   
   } 
   /**
    * Built from the high half and then the low half of the pool id, so psSetPK and doGetByPKPS
    * bind the high half at index 1 and the low half at index 2.
    */
   protected static String initSelectPKWhereClause() { 
	   StringBuffer clause = new StringBuffer();
	   clause.append( decodeToString(decodeToChars("")) );
	   clause.append( STORAGE_POOL_ID_MOST );
	   clause.append( decodeToString(decodeToChars("")) );
	   clause.append( decodeToString(decodeToChars("")) );
	   clause.append( STORAGE_POOL_ID_LEAST );
	   clause.append( decodeToString(decodeToChars("")) );
	   clause.append( "" );
	   return clause.toString(); 
   } 
   
 /**
  * Assembled in the same order as the primary key select clause, so the same two-position binding
  * applies to it.
  */
 protected static String initWhereClause() { 
	 StringBuffer clause = new StringBuffer();
	   clause.append( decodeToString(decodeToChars("")) );
	   clause.append( STORAGE_POOL_ID_MOST );
	   clause.append( decodeToString(decodeToChars("")) );
	   clause.append( decodeToString(decodeToChars("")) );
	   clause.append( STORAGE_POOL_ID_LEAST );
	   clause.append( decodeToString(decodeToChars("")) );
	   clause.append( "" );
	   return clause.toString(); 
} 

 /**
  * Returns a blank pool with a null id; rs2Obj later sets its id and other fields from a row.
  */
 @Override
 protected BaseObject newObject() {   
	 return new StoragePool((UUID) null);
 } 
 
 /**
  * A SQLException from opening the connection becomes an OMException. OMNotFoundException passes
  * through unchanged, and the connection is closed whether or not the query succeeds.
  */
 public static Records doGetAllOrderByName(int offset, int numResults) 
 throws OMException,
			OMNotFoundException {
	 Connection connection = null;
	 Records records;
	 try {
		connection = DataEngine.getEmbeddedConnection();
		records = doGetAllOrderByName(connection, offset, numResults);
	 } catch( SQLException e ) {
		throw new OMException(decodeToString(decodeToChars("")),e);
	 }finally {
		closeConnection(connection);
	 }
	 return records;
 }
 
 /**
  * The offset and numResults values go unchanged to _doMultipleSelect, which pages the ordered
  * rows. The prepared statement is closed in finally, even when mapping fails.
  */
 public static Records doGetAllOrderByName( Connection connection, int offset, int numResults )
		throws OMException,OMNotFoundException {

	Records records;
	PreparedStatement statement = null;

	try {
		if (logger.isDebugEnabled()) {
			logger.debug(decodeToString(decodeToChars("")) + SELECT_ALL_ORDER_BY_NAME_STATEMENT);
		}

		statement = prepareSelectStatement(connection, SELECT_ALL_ORDER_BY_NAME_STATEMENT);

		records = _doMultipleSelect(new StoragePoolPeer(), statement, offset, numResults);

	} catch (SQLException e) {
		throw new OMException(decodeToString(decodeToChars("")), e);
	}finally {
		closePreparedStmt(statement);
	}

	return records;
}

 
 /**
  * Opens and later closes its own embedded connection, wrapping a connection failure in
  * OMException.
  */
 public static StoragePool doGetByPK( UUID storagePoolID )
	throws OMException, OMNotFoundException
{
		StoragePool storagePool;

		Connection connection = null;
		try{
			connection = DataEngine.getEmbeddedConnection();
			storagePool = doGetByPK(storagePoolID, connection);
		} catch( SQLException e ) {
			throw new OMException(decodeToString(decodeToChars("")),e);
		}finally {
			closeConnection(connection);
		}
		return storagePool;
}

 
 /**
  * Prepares the primary key select on a connection the caller owns and closes only the statement,
  * leaving the connection open.
  */
 public static StoragePool doGetByPK(
	 UUID storagePoolID,
	 Connection connection
)
	throws OMException, OMNotFoundException
{
		StoragePool storagePool;

		PreparedStatement statement = null;
		try {
			if (logger.isDebugEnabled())
			{
				logger.debug(decodeToString(decodeToChars("")) + SELECT_PK_STATEMENT);
			}

			statement = prepareSelectStatement(connection,SELECT_PK_STATEMENT);

			storagePool = doGetByPKPS(storagePoolID, statement);
		} catch (SQLException e) {
			throw new OMException(decodeToString(decodeToChars("")),e);
		} 
		finally{
			closePreparedStmt(statement);
		}
		return storagePool;
}

 /**
 * do an embedded select With a PreparedStatement and given
 * a primary key
 */
private static StoragePool doGetByPKPS(UUID storagePoolID, PreparedStatement statement)
	throws OMException, OMNotFoundException
{
	StoragePool storagePool;
	storagePool = new StoragePool(storagePoolID);

	if (logger.isDebugEnabled())
	{
		logger.debug(decodeToString(decodeToChars("")) + storagePoolID.toString() + "");
	}
	try {
		// For example, an id with high bits 5 and low bits 9 binds 5 at position 1 and 9 at
		// position 2.
		statement.setLong(1, storagePoolID.getMostSignificantBits());
		statement.setLong(2, storagePoolID .getLeastSignificantBits());
		_doSelect(storagePool, statement);

		if (logger.isDebugEnabled())
		{
			logger.debug(decodeToString(decodeToChars("")) + storagePool.getStoragePoolName() );
		}
	} catch (SQLException e) {
		throw new OMException(decodeToString(decodeToChars("")),e);
	}
	return storagePool;
}


/**
 * Opens and closes its own connection, and turns a connection failure into OMException.
 */
public static StoragePool doGetByStoragePoolName(String storagePoolName)
		throws OMException, OMNotFoundException {
	StoragePool storagePool;
	Connection connection = null;
	try {
		connection = DataEngine.getEmbeddedConnection();
		storagePool = doGetByStoragePoolName(storagePoolName, connection);
	} catch (SQLException e) {
		throw new OMException(decodeToString(decodeToChars("")),
				e);
	} finally {
		closeConnection(connection);
	}
	return storagePool;
}


/**
 * Unlike the id lookup, the pool starts with a null id, so its id comes only from the row that
 * rs2Obj reads. This lookup does not log the statement.
 */
public static StoragePool doGetByStoragePoolName(String storagePoolName, Connection connection)
		throws OMException, OMNotFoundException {
	PreparedStatement statement = null;
	StoragePool storagePool = new StoragePool((UUID) null);
	try {
		statement = prepareSelectStatement(connection, SELECT_STORAGE_POOL_NAME_STATEMENT);
		statement.setString(1, storagePoolName);
		_doSelect(storagePool, statement);
	}  catch (SQLException e) {
		throw new OMException(decodeToString(decodeToChars("")),e);
	}finally {
		closePreparedStmt(statement);
	}

	return storagePool;
}

/**
 * Uses its own connection, in the same way as the other single-argument lookups.
 */
public static Records doGetAllByClusterNode(ClusterNode clusterNode, int offset, int numResults)
	throws OMException, OMNotFoundException{
	Connection connection = null;
	Records records;
	try {
		connection = DataEngine.getEmbeddedConnection();
		records = doGetAllByClusterNode(clusterNode, connection, offset, numResults);
	} catch (SQLException e) {
		throw new OMException(decodeToString(decodeToChars("")),e);
	}finally {
		closeConnection(connection);
	}
	return records;
}

/**
 * A null cluster node binds SQL NULL of type BIGINT to both id positions instead of throwing, so
 * callers can pass null.
 */
public static Records doGetAllByClusterNode(ClusterNode clusterNode, Connection connection, int offset, int numResults)
throws OMException, OMNotFoundException{
	
	Records records;
	PreparedStatement statement = null;

	try {
		if (logger.isDebugEnabled()) {
			logger.debug(decodeToString(decodeToChars("")) + SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
		}

		statement = prepareSelectStatement(connection, SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
		if( clusterNode != null ){
			statement.setLong(1,clusterNode.getServerID().getMostSignificantBits());
			statement.setLong(2,clusterNode.getServerID().getLeastSignificantBits());
		} else {
			statement.setNull(1, Types.BIGINT);
			statement.setNull(2, Types.BIGINT);
		}

		records = _doMultipleSelect(new StoragePoolPeer(), statement, offset, numResults);


	} catch (SQLException e) {
		throw new OMException(decodeToString(decodeToChars("")), e);
	}finally {
		closePreparedStmt(statement);
	}

	return records;
}


/**
 * Opens and closes its own connection around the combined name and cluster node query.
 */
public static Records doGetByStoragePoolNameAndClusterNode(String storagePoolName, ClusterNode clusterNode, int offset, int numResults)
throws OMException, OMNotFoundException{
	Connection connection = null;
	Records records;
	try {
		connection = DataEngine.getEmbeddedConnection();
		records = doGetByStoragePoolNameAndClusterNode(storagePoolName, clusterNode, connection, offset, numResults);
	} catch (SQLException e) {
		throw new OMException(decodeToString(decodeToChars("")),e);
	}finally {
		closeConnection(connection);
	}
	return records;
}


/**
 * Binds the cluster node id halves at positions 1 and 2, using SQL NULL when clusterNode is null,
 * and binds the pool name at position 3, following the column order of the query text.
 */
public static Records doGetByStoragePoolNameAndClusterNode(String storagePoolName, ClusterNode clusterNode, Connection connection, int offset, int numResults)
throws OMException, OMNotFoundException{
	
	Records records;
	PreparedStatement statement = null;

	try {
		statement = prepareSelectStatement(connection, SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT);
		if( clusterNode != null ){
			statement.setLong(1,clusterNode.getServerID().getMostSignificantBits());
			statement.setLong(2,clusterNode.getServerID().getLeastSignificantBits());
		} else {
			statement.setNull(1, Types.BIGINT);
			statement.setNull(2, Types.BIGINT);
		}
		statement.setString(3, storagePoolName);

		records = _doMultipleSelect(new StoragePoolPeer(), statement, offset, numResults);


	} catch (SQLException e) {
		throw new OMException(decodeToString(decodeToChars("")),e);
	}finally {
		closePreparedStmt(statement);
	}

	return records;
}

 /**
  * A pool with no cluster node is stored as two NULL BIGINT values. rs2Obj reads those back as "no
  * cluster node" by checking wasNull, not by checking for zero.
  */
 @Override
 protected void obj2Statement(BaseObject obj, PreparedStatement statement) 
 throws SQLException
 { 
	 BaseStoragePool storagePool = (BaseStoragePool) obj;

	   statement.setString(1, storagePool.getStoragePoolName()); 
       if(storagePool.getClusterNode() != null) {
    	   statement.setLong(2, storagePool.getClusterNode().getServerID().getMostSignificantBits());
    	   statement.setLong(3, storagePool.getClusterNode().getServerID().getLeastSignificantBits());
       } else {
    	   statement.setNull(2, Types.BIGINT);
    	   statement.setNull(3, Types.BIGINT);
       }
	   
	   statement.setLong(4, storagePool.getStoragePoolID().getMostSignificantBits());
	   statement.setLong(5, storagePool.getStoragePoolID().getLeastSignificantBits());
 } 

  /**
   * Reads columns by their bare names. A cluster node that cannot be loaded is set to null rather
   * than making the whole row fail. The object is marked saved only after all of its fields are
   * set.
   */
  @Override
  protected void rs2Obj(BaseObject obj, ResultSet results) 
  throws OMException, SQLException
  {
  		ClusterNode cn = null;
	    
	  	BaseStoragePool storagePool = (BaseStoragePool) obj;
	    
	    storagePool.setStoragePoolName( results.getString(STORAGE_POOL_NAME_COL) );
	    if (logger.isDebugEnabled()) {
			logger.debug(decodeToString(decodeToChars("")) + results.getString(STORAGE_POOL_NAME_COL));
		}
	    // The pool id is rebuilt from the high and low long columns, the reverse of the two-part
	    // binding used everywhere else.
	    storagePool.setStoragePoolID(new UUID(results.getLong(STORAGE_POOL_ID_MOST_COL) , results.getLong(STORAGE_POOL_ID_LEAST_COL)));
	    try {
	    	// the cluster node is only loaded when both id columns are non-null
	    	long clusterNodeIdMost = results.getLong(CLUSTER_NODE_ID_MOST_COL);
	    	// wasNull must be checked right after each getLong, because getLong returns 0 for SQL
	    	// NULL. Without the check, a missing node could not be told apart from an id whose
	    	// halves are 0 and 0.
	    	boolean hasClusterNode = !results.wasNull();
	    	long clusterNodeIdLeast = results.getLong(CLUSTER_NODE_ID_LEAST_COL);
	    	hasClusterNode &= !results.wasNull();
	    	if(hasClusterNode) {
	    		// Loaded through ClusterNodePeer only when both halves are present. If either half
	    		// is NULL, cn stays null.
	    		cn = ClusterNodePeer.doGetByPK(new UUID(clusterNodeIdMost , clusterNodeIdLeast));
	    	}
	    } catch ( SQLException | OMNotFoundException e) {
	        // A failed query or a missing node leaves the pool without a cluster node, and the
	        // read goes on.
	        cn = null;
        }
	    storagePool.setClusterNode(cn);
    markObjectSaved(storagePool); 
  } 


 /**
  * Binds the high half at index 1 and the low half at index 2, matching the order of the primary
  * key where clauses.
  */
 @Override
 protected void psSetPK(BaseObject obj, PreparedStatement statement) 
 throws SQLException
 { 
	BaseStoragePool baseObj = (BaseStoragePool) obj; 
	statement.setLong( 1 , baseObj.getStoragePoolID().getMostSignificantBits());
	statement.setLong(2,baseObj.getStoragePoolID().getLeastSignificantBits());
} 

/**
 * These getters give the shared Peer logic this class's static column list and statements, so the
 * inherited insert, update, delete and select code runs against this table.
 */
@Override
protected String[] getCOLUMNS()
{
	return COLUMNS;
}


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
protected String getINSERT_STATEMENT()
{
	return INSERT_STATEMENT;
}


@Override
protected int getNumColumns()
{
	return numColumns;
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
protected String getUPDATE_STATEMENT()
{
	return UPDATE_STATEMENT;
}


 @Override
 protected String getWHERE_CLAUSE()
 { 
	return WHERE_CLAUSE; 
} 
 @Override
 protected String getSELECT_PK_WHERE_CLAUSE()
 { 
	return SELECT_PK_WHERE_CLAUSE; 
} 

/**
 * If binding or executing the statement fails, the OMException is thrown before markObjectSaved,
 * so the object is marked saved only after a successful executeUpdate.
 */
@Override
protected void _doInsertPS (BaseObject storagePool, PreparedStatement statement)
		 throws OMException {
			try {
				obj2Statement(storagePool, statement);
				statement.executeUpdate();
			} catch (SQLException e) {
				throw new OMException(decodeToString(decodeToChars("")),e);
			}	
			markObjectSaved(storagePool);
	}

/**
 * XORs each character of the given array in place with a key chosen by its index modulo 5, then
 * returns the interned string. For example, index 7 gives 7 % 5 = 2 and key 92, and index 10 gives
 * 0 and key 100. The caller's array is changed as well.
 */
private static String decodeToString(char[] charArray) {
    {
        {
            char[] work =  charArray;
            int a = 0, b = work.length;
            boolean outerBoolean = true;
            boolean ifTestBoolean = true;
            while(outerBoolean){
                // ifTestBoolean guards only the first pass, so a zero-length array leaves before
                // any element is read. Every later pass is decided by the check at the bottom of
                // the loop.
                if(ifTestBoolean){
                    if(!(a < b)){
                        ifTestBoolean = false;
                        outerBoolean = false;
                        continue;
                    }
                }
                ifTestBoolean = false;
                // xor each char with a key cycling over five values
                int n = a % 5;
                int key;
                switch(n){
                    case 0: key = 100; break;
                    case 1: key = 56; break;
                    case 2: key = 92; break;
                    case 3: key = 110; break;
                    default: key = 30; break;
                }
                work[a] ^= key;
                a++;
                if((a < b)){
                    outerBoolean = true;
                    continue;
                }
                outerBoolean = false;
            }
        }
    }
    return new String(charArray).intern();
}

/**
 * Returns an unchanged zero-length array, or a single character XORed with 30. Longer input comes
 * back as a fresh copy of its characters. A one-character input is therefore XORed twice, first
 * with 30 here and then with 100 at index 0 in decodeToString.
 */
private static char[] decodeToChars(String str) {
    {
        char[] chars = str.toCharArray();
        int charCount = chars.length;
        if (charCount < 2) {
            if(charCount == 0){
                return chars;
            }
            chars[0] ^= 30;

            return chars;
        }
    }
    return str.toCharArray();
}

 }
