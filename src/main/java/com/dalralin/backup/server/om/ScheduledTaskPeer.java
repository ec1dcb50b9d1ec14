/*
 * Maps scheduled tasks to and from one database table over JDBC. At class load, decode() and
 * unmask() produce the table and column names and the SQL fragments, and setup(), run from the
 * static block, joins them into the statements that the lookups, inserts and deletes prepare.
 * obj2Statement binds a task's twelve parameters, storing the task object and its recurrence as
 * Java-serialized blobs. rs2Obj rebuilds a task from a row and reloads its host through HostPeer,
 * while the serialized task itself is read back only by doGetTaskForScheduledTask. Most public
 * methods come as an overload that opens an embedded connection and closes it, plus one that runs
 * on a caller's connection and closes only its statement.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import edu.columbia.cpl.Recurrence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

public class ScheduledTaskPeer extends Peer
{

	private static final long	serialVersionUID	= 1L;

	// Encoded string table, decoded once at class load.
	private static final String[]	STRINGS				= {
		decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ),
		decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ),
		decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ),
		decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ),
		decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ),
		decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ),
		decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ),
		decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ),
		decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) ),
		decode( unmask( "" ) ), decode( unmask( "" ) ), decode( unmask( "" ) )
	};

	private static Logger		logger				= Logger.getLogger( ScheduledTaskPeer.class.getName() );

	/**
	 * Static fields are initialized in declaration order, so this name is ready before the
	 * qualified names below concatenate it.
	 */
	protected static String		TABLE_NAME			= decode( unmask( "" ) );
	
	/**
	 * Bare column names; rs2Obj and doGetTaskForScheduledTask read result columns by these labels.
	 */
	protected static String		SCHEDULED_TASK_NAME_COL	= decode( unmask( "" ) );
	protected static String		TASK_ID_MOST_COL	= decode( unmask( "" ) );
	protected static String		TASK_ID_LEAST_COL	= decode( unmask( "" ) );
	protected static String		HOST_ID_MOST_COL	= decode( unmask( "" ) );
	protected static String		HOST_ID_LEAST_COL	= decode( unmask( "" ) );
	protected static String		TASK_COL			= decode( unmask( "" ) );
	protected static String		CRONTAB_ENTRY_COL	= decode( unmask( "" ) );
	protected static String		FLAGS_COL			= decode( unmask( "" ) );
	protected static String		CREATED_BY_COL		= decode( unmask( "" ) );
	protected static String		LAST_EDITED_BY_COL	= decode( unmask( "" ) );
	protected static String		TASK_TYPE_COL		= decode( unmask( "" ) );
	protected static String		RECURRENCE_TYPE_COL	= decode( unmask( "" ) );

	/**
	 * Each qualified name is TABLE_NAME joined to a bare name; the statements setup() builds
	 * mostly use these forms, while result columns are read back by the bare names.
	 */
	protected static String		SCHEDULED_TASK_NAME	= TABLE_NAME + "" + SCHEDULED_TASK_NAME_COL;
	protected static String		TASK_ID_MOST		= TABLE_NAME + "" + TASK_ID_MOST_COL;
	protected static String		TASK_ID_LEAST		= TABLE_NAME + "" + TASK_ID_LEAST_COL;
	protected static String		HOST_ID_MOST		= TABLE_NAME + "" + HOST_ID_MOST_COL;
	protected static String		HOST_ID_LEAST		= TABLE_NAME + "" + HOST_ID_LEAST_COL;
	protected static String		TASK				= TABLE_NAME + "" + TASK_COL;
	protected static String		CRONTAB_ENTRY		= TABLE_NAME + "" + CRONTAB_ENTRY_COL;
	protected static String		FLAGS				= TABLE_NAME + "" + FLAGS_COL;
	protected static String		CREATED_BY			= TABLE_NAME + "" + CREATED_BY_COL;
	protected static String		LAST_EDITED_BY		= TABLE_NAME + "" + LAST_EDITED_BY_COL;
	protected static String		TASK_TYPE			= TABLE_NAME + "" + TASK_TYPE_COL;
	protected static String		RECURRENCE_TYPE		= TABLE_NAME + "" + RECURRENCE_TYPE_COL;

	/**
	 * Must equal the number of entries setup() writes into COLUMNS (indexes 0 to 9); a smaller
	 * value makes setup() throw ArrayIndexOutOfBoundsException, a larger one leaves null slots.
	 */
	protected static int		numColumns			= 10;

	// Skip the primary key:
	protected static String[]	COLUMNS				= null;

	/**
	 * The where clauses and all statements stay null until setup() runs from the static block
	 * below.
	 */
	protected static String		WHERE_CLAUSE		= null;
	protected static String		SELECT_PK_WHERE_CLAUSE		= null;

	private static String		INSERT_STATEMENT	= null;
	protected static String		UPDATE_STATEMENT	= null;
	protected static String		DELETE_STATEMENT	= null;
	protected static String		SELECT_STATEMENT	= null;
	protected static String		SELECT_PK_STATEMENT	= null;

	protected static String		SELECT_ALL_HOST_ID_STATEMENT	= null;
	protected static String		SELECT_ALL_HOST_ID_TASK_TYPE_STATEMENT	= null;
	
	protected static String		DELETE_ALL_HOST_ID_STATEMENT	= null;
	
	protected static String		SELECT_ALL_BY_FLAGS_STATEMENT	= null;
	
	protected static String		SELECT_TASK_BY_SCHEDULED_TASK_ID_STATEMENT	= null;

	protected static String		UPDATE_LAST_RUN_FIELDS_STATEMENT	= null;

	/**
	 * Runs after every static initializer above because Java initializes statics in textual order;
	 * moved earlier, the explicit null initializers would overwrite what setup() assigns, and
	 * STRINGS would still be null when setup() reads it.
	 */
	static
	{
		setup();
	}

	/**
	 * Binds the two 64-bit halves of pk to parameters 1 and 2 of a statement prepared from
	 * SELECT_PK_STATEMENT and lets _doSelect fill a fresh ScheduledTask carrying that key; SQL
	 * failures are wrapped in OMException, and OMNotFoundException can only come out of _doSelect.
	 */
	private static ScheduledTask doGetByPKPS( final UUID pk, final PreparedStatement ps ) throws OMException,
	OMNotFoundException
	{
		final ScheduledTask scheduledTask = new ScheduledTask( pk );

		if( ScheduledTaskPeer.logger.isDebugEnabled() )
		{
			ScheduledTaskPeer.logger.debug( STRINGS[17] + pk.toString() + "" );
		}
		try
		{
			ps.setLong( 1, pk.getMostSignificantBits() );
			ps.setLong( 2, pk.getLeastSignificantBits() );

			ScheduledTaskPeer._doSelect( scheduledTask, ps );
		}
		catch( final SQLException sqle )
		{
			throw new OMException( STRINGS[16], sqle );
		}
		return scheduledTask;
	}

	/**
	 * Fills COLUMNS and builds every SQL string from the decoded fragments and the qualified
	 * names, so it depends on all of those fields having been initialized first.
	 */
	protected static void setup()
	{
		@SuppressWarnings( "unused" )
		final Object[] obj = null;

		final ScheduledTaskPeer ntp = new ScheduledTaskPeer();

		// This order matches the column list of INSERT_STATEMENT and parameters 1 to 10 of
		// obj2Statement; keep all three in step or values land in the wrong columns.
		ScheduledTaskPeer.COLUMNS = new String[ScheduledTaskPeer.numColumns];
		ScheduledTaskPeer.COLUMNS[0] = ScheduledTaskPeer.SCHEDULED_TASK_NAME;
		ScheduledTaskPeer.COLUMNS[1] = ScheduledTaskPeer.TASK;
		ScheduledTaskPeer.COLUMNS[2] = ScheduledTaskPeer.CRONTAB_ENTRY;
		ScheduledTaskPeer.COLUMNS[3] = ScheduledTaskPeer.FLAGS;
		ScheduledTaskPeer.COLUMNS[4] = ScheduledTaskPeer.CREATED_BY;
		ScheduledTaskPeer.COLUMNS[5] = ScheduledTaskPeer.LAST_EDITED_BY;
		ScheduledTaskPeer.COLUMNS[6] = ScheduledTaskPeer.HOST_ID_MOST;
		ScheduledTaskPeer.COLUMNS[7] = ScheduledTaskPeer.HOST_ID_LEAST;
		ScheduledTaskPeer.COLUMNS[8] = ScheduledTaskPeer.TASK_TYPE;
		ScheduledTaskPeer.COLUMNS[9] = ScheduledTaskPeer.RECURRENCE_TYPE;
		// Both where clauses place the most significant task-id half before the least, matching
		// the parameter order used by psSetPK and doGetByPKPS.
		ScheduledTaskPeer.WHERE_CLAUSE = ScheduledTaskPeer.initWhereClause();
		ScheduledTaskPeer.SELECT_PK_WHERE_CLAUSE = ScheduledTaskPeer.initSelectPKWhereClause();	
		ScheduledTaskPeer.UPDATE_STATEMENT = Peer.initUpdateStatement( ntp );
		ScheduledTaskPeer.DELETE_STATEMENT = Peer.initDeleteStatement( ntp );
		ScheduledTaskPeer.SELECT_STATEMENT = STRINGS[32] + ScheduledTaskPeer.TABLE_NAME;
		// Lists the ten COLUMNS entries in the same order, followed by TASK_ID_MOST and
		// TASK_ID_LEAST, giving the twelve placeholders that obj2Statement fills, with the id
		// halves at 11 and 12.
		ScheduledTaskPeer.INSERT_STATEMENT = STRINGS[35] + ScheduledTaskPeer.TABLE_NAME + STRINGS[30] + ScheduledTaskPeer.SCHEDULED_TASK_NAME + STRINGS[31] + ScheduledTaskPeer.TASK + STRINGS[31] + ScheduledTaskPeer.CRONTAB_ENTRY + STRINGS[31] + ScheduledTaskPeer.FLAGS + STRINGS[31] + ScheduledTaskPeer.CREATED_BY + STRINGS[31] + ScheduledTaskPeer.LAST_EDITED_BY + STRINGS[31] + ScheduledTaskPeer.HOST_ID_MOST + STRINGS[31] + ScheduledTaskPeer.HOST_ID_LEAST + STRINGS[31] + ScheduledTaskPeer.TASK_TYPE + STRINGS[31] + ScheduledTaskPeer.RECURRENCE_TYPE + STRINGS[31] + ScheduledTaskPeer.TASK_ID_MOST  + STRINGS[31] + ScheduledTaskPeer.TASK_ID_LEAST + STRINGS[24];
		ScheduledTaskPeer.SELECT_PK_STATEMENT = ScheduledTaskPeer.initSelectPKStatement( ntp );
		
		// Adds the two host-id halves and then SCHEDULED_TASK_NAME to the base select;
		// doGetAllHost binds the most and least significant host bits as parameters 1 and 2.
		StringBuffer strBuf = new StringBuffer( ScheduledTaskPeer.SELECT_STATEMENT );
		strBuf.append( " " );
		strBuf.append( STRINGS[8] );
		strBuf.append( ScheduledTaskPeer.HOST_ID_MOST );
		strBuf.append( STRINGS[9] );
		strBuf.append( ScheduledTaskPeer.HOST_ID_LEAST );
		strBuf.append( STRINGS[23] );
		strBuf.append( "" );
		strBuf.append( STRINGS[25] );
		strBuf.append( ScheduledTaskPeer.SCHEDULED_TASK_NAME );		ScheduledTaskPeer.SELECT_ALL_HOST_ID_STATEMENT = strBuf.toString();
		
		// Same shape as the host statement with TASK_TYPE added after the host halves, so callers
		// bind the task type as a third parameter.
		strBuf = new StringBuffer( ScheduledTaskPeer.SELECT_STATEMENT );
		strBuf.append( " " );
		strBuf.append( STRINGS[8] );
		strBuf.append( ScheduledTaskPeer.HOST_ID_MOST );
		strBuf.append( STRINGS[9] );
		strBuf.append( ScheduledTaskPeer.HOST_ID_LEAST );
		strBuf.append( STRINGS[23] );
		strBuf.append( STRINGS[29] );
		strBuf.append( ScheduledTaskPeer.TASK_TYPE );
		strBuf.append( STRINGS[23] );
		strBuf.append( "" );
		strBuf.append( STRINGS[25] );
		strBuf.append( ScheduledTaskPeer.SCHEDULED_TASK_NAME );
		ScheduledTaskPeer.SELECT_ALL_HOST_ID_TASK_TYPE_STATEMENT = strBuf.toString();
		
		// Delete keyed on the two host-id halves, which doDeleteAllByHost binds as parameters 1
		// and 2.
		strBuf = new StringBuffer( STRINGS[26] );
		strBuf.append( ScheduledTaskPeer.TABLE_NAME );
		strBuf.append( STRINGS[37] );
		strBuf.append( ScheduledTaskPeer.HOST_ID_MOST );
		strBuf.append( STRINGS[9] );
		strBuf.append( ScheduledTaskPeer.HOST_ID_LEAST );
		strBuf.append( STRINGS[34] );
		ScheduledTaskPeer.DELETE_ALL_HOST_ID_STATEMENT = strBuf.toString();
		
		// FLAGS sits inside one appended fragment, and doGetByFlags binds the same value to two
		// parameters, so this statement is expected to hold exactly two placeholders.
		strBuf = new StringBuffer( ScheduledTaskPeer.SELECT_STATEMENT );
		strBuf.append( " " );
		strBuf.append( STRINGS[8] );
		strBuf.append( STRINGS[36] + ScheduledTaskPeer.FLAGS + STRINGS[28] );
		strBuf.append( STRINGS[23] );
		strBuf.append( "" );
		strBuf.append( STRINGS[25] );
		strBuf.append( ScheduledTaskPeer.SCHEDULED_TASK_NAME );
		ScheduledTaskPeer.SELECT_ALL_BY_FLAGS_STATEMENT = strBuf.toString();
		
		
		
		// Selects only the bare TASK_COL for one row keyed by the task-id halves;
		// doGetTaskForScheduledTask binds them as parameters 1 and 2 and reads the column by that
		// bare name.
		ScheduledTaskPeer.SELECT_TASK_BY_SCHEDULED_TASK_ID_STATEMENT = STRINGS[27] + TASK_COL + STRINGS[33] + TABLE_NAME + STRINGS[37] + TASK_ID_MOST + STRINGS[9] + TASK_ID_LEAST + STRINGS[10]; 
		
	}

	/**
	 * Differs from initWhereClause only in the fragment that follows TASK_ID_LEAST; both take the
	 * most significant half as the first placeholder and the least as the second.
	 */
	protected static String initSelectPKWhereClause()
	{
		final StringBuffer whereClause = new StringBuffer( STRINGS[8] );
		whereClause.append( ScheduledTaskPeer.TASK_ID_MOST );
		whereClause.append( STRINGS[9] );
		whereClause.append( ScheduledTaskPeer.TASK_ID_LEAST );
		whereClause.append( STRINGS[23] );
		whereClause.append( "" );
		return whereClause.toString();
	}
	
	protected static String initWhereClause()
	{
		final StringBuffer whereClause = new StringBuffer( STRINGS[8] );
		whereClause.append( ScheduledTaskPeer.TASK_ID_MOST );
		whereClause.append( STRINGS[9] );
		whereClause.append( ScheduledTaskPeer.TASK_ID_LEAST );
		whereClause.append( STRINGS[10] );
		return whereClause.toString();
	}

	/**
	 * Creates a new, empty ScheduledTask.
	 * 
	 * @return BaseObject
	 */
	@Override
	protected BaseObject newObject()
	{
		// The key is a newly constructed UUID; rs2Obj later replaces it through setScheduledTaskID
		// when the object is filled from a row.
		return new ScheduledTask( new UUID() );
	}

	/**
	 * Takes a base object and generates a generic prepared statement. (ie a
	 * prepared statement for doing inserts, updates...etc)
	 */
	@Override
	protected void obj2Statement( final BaseObject baseObj, final PreparedStatement ps )
	throws SQLException
	{
		// Parameter indexes: 1 name, 2 serialized task, 3 serialized recurrence, 4 flags, 5
		// created-by, 6 last-edited-by, 7 and 8 host-id halves, 9 task type, 10 recurrence type,
		// 11 and 12 scheduled-task-id halves, the same order as INSERT_STATEMENT.
		final BaseScheduledTask bst = (BaseScheduledTask) baseObj;
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		ByteArrayInputStream bais = null;
		int len;
		
		ps.setString( 1, bst.getScheduledTaskName() );
		
		try
		{
			// Serializes the task into a byte array; any failure, such as a task graph that is not
			// Serializable, is logged with its cause, and the SQLException thrown carries only the
			// message.
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream( baos );
			oos.writeObject( bst.getTask() );
			bais = new ByteArrayInputStream( baos.toByteArray() );
		}
		catch( final Exception e )
		{
			logger.error( STRINGS[4], e );
			throw new SQLException( STRINGS[4] );
		}
		// On a fresh ByteArrayInputStream, available() is the full byte count, which is the length
		// setBinaryStream needs.
		len = bais.available();
		ps.setBinaryStream( 2, bais, len );

		// The recurrence gets its own streams, so its blob starts with its own serialization
		// header and rs2Obj can read it with a separate ObjectInputStream.
		baos = null;
		oos = null;
		bais = null;
		try
		{
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream( baos );
			oos.writeObject( bst.getRecurrence() );
			bais = new ByteArrayInputStream( baos.toByteArray() );
		}
		catch( final Exception e )
		{
			logger.error( STRINGS[3], e );
			throw new SQLException( STRINGS[3] );
		}
		len = bais.available();
		ps.setBinaryStream( 3, bais, len );
		

		// Flags are stored as a plain int, and doGetByFlags and doGetAllEnabled select on this
		// stored value.
		ps.setInt( 4, bst.getFlags() );
		ps.setString( 5, bst.getCreatedBy() );
		ps.setString( 6, bst.getLastEditedBy() );	
		// A task without a host stores SQL NULL in both halves, which rs2Obj turns back into a
		// null host.
		if( bst.getHost() != null )
		{
			ps.setLong( 7, bst.getHost().getHostID().getMostSignificantBits() );
			ps.setLong( 8, bst.getHost().getHostID().getLeastSignificantBits() );
		}
		else
		{
			ps.setNull( 7, Types.BIGINT );
			ps.setNull( 8, Types.BIGINT );
		}
		ps.setString( 9, bst.getTaskType() );
		ps.setInt( 10, bst.getRecurrenceType() );

		// Placed last to match the trailing TASK_ID_MOST and TASK_ID_LEAST in INSERT_STATEMENT.
		ps.setLong( 11, bst.getScheduledTaskID().getMostSignificantBits() );
		ps.setLong( 12, bst.getScheduledTaskID().getLeastSignificantBits() );
	}


	/**
	 * Fills the given BaseObject from the current row of a JDBC ResultSet.
	 */
	@Override
	protected void rs2Obj( final BaseObject baseObj, final ResultSet rs )
	throws OMException, SQLException
	{
		// Reads columns by bare label; this method never reads TASK_COL or sets the task, so the
		// task object comes only from doGetTaskForScheduledTask.
		final BaseScheduledTask bst = (BaseScheduledTask) baseObj;
		ObjectInputStream ois = null;
		InputStream is = null;
		
		bst.setScheduledTaskName( rs.getString( ScheduledTaskPeer.SCHEDULED_TASK_NAME_COL ) );
		bst.setScheduledTaskID( new UUID( rs.getLong( ScheduledTaskPeer.TASK_ID_MOST_COL ), rs.getLong( ScheduledTaskPeer.TASK_ID_LEAST_COL ) ) );
		
		
		is = rs.getBinaryStream( ScheduledTaskPeer.CRONTAB_ENTRY_COL );
		Recurrence cron = null;
		try
		{
			// Reads the recurrence blob written by obj2Statement; any failure, including a missing
			// class or a value that is not a Recurrence, is logged and rethrown as SQLException.
			ois = new ObjectInputStream( is );
			cron = (Recurrence)ois.readObject();
			if( logger.isDebugEnabled() )
			{
				logger.debug( STRINGS[20] + cron );
			}
		}
		catch( Exception e )
		{
			logger.error( STRINGS[21], e );
			throw new SQLException( STRINGS[21] );
		}
		bst.setRecurrence( cron );
		
		bst.setFlags( rs.getInt( ScheduledTaskPeer.FLAGS_COL ) );	
		bst.setCreatedBy( rs.getString( ScheduledTaskPeer.CREATED_BY_COL ) );		
		bst.setLastEditedBy( rs.getString( ScheduledTaskPeer.LAST_EDITED_BY_COL ) );
		//always start out with null host...  (refill)
		bst.setHost( (Host)null );
		//reinflate host from given host id...
		long mostHostBits = rs.getLong( ScheduledTaskPeer.HOST_ID_MOST_COL );
		// wasNull() reports only on the most recent getter, so it is read straight after each
		// getLong; getLong returns 0 for NULL, which could not otherwise be told from a real zero
		// half.
		boolean wasNullMost = rs.wasNull();
		long leastHostBits = rs.getLong( ScheduledTaskPeer.HOST_ID_LEAST_COL );
		boolean wasNullLest = rs.wasNull();
		// If either half is NULL the host stays null; otherwise the host is loaded, deleted hosts
		// included, and a missing host row fails the whole row with OMException.
		if ( wasNullMost || wasNullLest )
		{
			bst.setHost( (Host)null );
		}
		else
		{
			try 
			{
				bst.setHost( HostPeer.doGetByPKIncludeDeleted( new UUID( mostHostBits, leastHostBits ) ) );
			}
			catch( OMNotFoundException e)
			{
				throw new OMException( STRINGS[19], e);
			}
		}
		bst.setTaskType( rs.getString( ScheduledTaskPeer.TASK_TYPE_COL ) );
		bst.setRecurrenceType( rs.getInt( ScheduledTaskPeer.RECURRENCE_TYPE_COL ) );
		// getInt returns 0 for NULL, so a NULL recurrence type is stored as -1 to keep it distinct
		// from a real 0.
		if( rs.wasNull() )
		{
			bst.setRecurrenceType( -1 );
		}
		
		// Reached only when every field above was read without an exception.
		Peer.markObjectSaved(baseObj);
	}

	
	/**
	 * Sets the scheduled task id as the primary key parameters.
	 * 
	 * @param baseObj
	 * @param ps
	 * @throws SQLException
	 */
	@Override
	protected void psSetPK( BaseObject baseObj, PreparedStatement ps)
		throws SQLException
	{
		// Binds the key in the same two-parameter order that doGetByPKPS uses for the
		// select-by-key statement.
		final BaseScheduledTask bst = (BaseScheduledTask) baseObj;
		ps.setLong( 1, bst.getScheduledTaskID().getMostSignificantBits() );
		ps.setLong( 2, bst.getScheduledTaskID().getLeastSignificantBits() );
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	// Get Methods Start...
	//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected String[] getCOLUMNS()
	{
		return COLUMNS;
	}
	@Override
	protected String getDATABASE_NAME()
	{
		// DATABASE_NAME and PRIMARYKEY are not declared in this class, so these two getters return
		// values from a supertype.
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
	
	
	//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	// Get Methods End...
	//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	
	
	
	
	/**
	 * This is an Insert method that can be used within the context of a
	 * transaction.
	 * 
	 * @param obj DBOBject to save.
	 * @param ps PreparedStatement to use.
	 */
	@Override
	protected void _doInsertPS( final BaseObject obj, final PreparedStatement ps )
	throws OMException
	{
		ResultSet id = null;
		final BaseScheduledTask bst = (BaseScheduledTask) obj;

		try
		{
			// obj2Statement fills all twelve placeholders, so ps must be prepared from
			// INSERT_STATEMENT; a SQL failure throws before markObjectSaved, so a failed insert
			// leaves the object unmarked.
			obj2Statement( bst, ps );
			ps.executeUpdate();
		}

		catch( final SQLException e )
		{
			throw new OMException( STRINGS[38], e );
		}
		finally
		{
			try
			{
				if( id != null )
				{
					id.close();
				}
			}
			catch( final SQLException e )
			{}
		}
		Peer.markObjectSaved(obj);
	}

	/**
	 * Get a Scheduled Task by its primary key
	 * 
	 * @param pk
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static ScheduledTask doGetByPK( final UUID pk )
	throws OMException, OMNotFoundException
	{
		Connection con = null;
		try
		{
			// Opens an embedded connection for this one lookup and closes it in finally on both
			// success and failure; OMNotFoundException from the inner call passes through
			// unchanged.
			con = DataEngine.getEmbeddedConnection();
			return doGetByPK( pk, con );
		}
		catch( final SQLException e )
		{
			throw new OMException( STRINGS[0], e );
		}
		finally
		{
			Peer.closeConnection( con );
		}
	}

	/**
	 * Get a Scheduled Task by its primary key using the given connection
	 * 
	 * @param pk
	 * @param con
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static ScheduledTask doGetByPK( final UUID pk, final Connection con )
	throws OMException, OMNotFoundException
	{
		final ScheduledTask retObj = null;
		PreparedStatement ps = null;
		try
		{
			// Only the statement is closed here; the connection belongs to the caller.
			ps = Peer.prepareSelectStatement( con, ScheduledTaskPeer.SELECT_PK_STATEMENT );
			return doGetByPKPS( pk, ps );
		}
		catch( final SQLException sqle )
		{
			throw new OMException( STRINGS[22], sqle );
		}
		finally
		{
			Peer.closePreparedStmt( ps );
		}
	}
	
	/**
	 * Get all Scheduled Tasks for a Host with a given offset and limit
	 * 
	 * @param host
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 */
	public static Records doGetAllHost( final Host host, final int offset, final int limit )
	throws OMException, OMNotFoundException
	{
		Connection con = null;
		try
		{
			con = DataEngine.getEmbeddedConnection();
			return doGetAllHost( host, con, offset, limit );
		}
		catch( final SQLException e )
		{
			throw new OMException( STRINGS[0], e );
		}
		finally
		{
			Peer.closeConnection( con );
		}
	}
	
	public static Records doGetAllHost( final Host host, final Connection con, final int offset, final int limit )
	throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		try
		{
			
			// host and its id must be non-null; the two halves fill the placeholders, and offset
			// and limit go to _doMultipleSelect along with a fresh peer instance.
			ps = Peer.prepareSelectStatement( con, SELECT_ALL_HOST_ID_STATEMENT );
			ps.setLong( 1, host.getHostID().getMostSignificantBits() );
			ps.setLong( 2, host.getHostID().getLeastSignificantBits() );
			return ScheduledTaskPeer._doMultipleSelect( new ScheduledTaskPeer(), ps, offset, limit );
		}
		catch( final SQLException e )
		{
			throw new OMException( STRINGS[7], e );
		}
		finally
		{
			Peer.closePreparedStmt( ps );
		}
	}
	
	public static Records doGetAllHostTaskType( final Host host, final String taskType, final int offset, final int limit )
	throws OMException, OMNotFoundException
	{
		Connection con = null;
		try
		{
			con = DataEngine.getEmbeddedConnection();
			return doGetAllHostTaskType( host, taskType, con, offset, limit );
		}
		catch( final SQLException e )
		{
			throw new OMException( STRINGS[0], e );
		}
		finally
		{
			Peer.closeConnection( con );
		}
	}
	
	public static Records doGetAllHostTaskType( final Host host, final String taskType, final Connection con, final int offset, final int limit )
	throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		try
		{
			
			ps = Peer.prepareSelectStatement( con, SELECT_ALL_HOST_ID_TASK_TYPE_STATEMENT );
			ps.setLong( 1, host.getHostID().getMostSignificantBits() );
			ps.setLong( 2, host.getHostID().getLeastSignificantBits() );
			// The third placeholder, the one following TASK_TYPE in the statement, takes the task
			// type string.
			ps.setString( 3, taskType );
			return ScheduledTaskPeer._doMultipleSelect( new ScheduledTaskPeer(), ps, offset, limit );
		}
		catch( final SQLException e )
		{
			throw new OMException( STRINGS[1], e );
		}
		finally
		{
			Peer.closePreparedStmt( ps );
		}
	}
	
	/**
	 * Get all Scheduled Tasks with a given offset and limit
	 * 
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 */
	public static Records doGetAll( final int offset, final int limit )
	throws OMException, OMNotFoundException
	{
		Connection con = null;
		try
		{
			con = DataEngine.getEmbeddedConnection();
			return doGetAll( con, offset, limit );
		}
		catch( final SQLException e )
		{
			throw new OMException( STRINGS[0], e );
		}
		finally
		{
			Peer.closeConnection( con );
		}
	}
	
	public static Records doGetAll( final Connection con, final int offset, final int limit )
	throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		try
		{
			// No placeholders are bound, so only offset and limit narrow the result of the base
			// select.
			ps = Peer.prepareSelectStatement( con, SELECT_STATEMENT );
			return ScheduledTaskPeer._doMultipleSelect( new ScheduledTaskPeer(), ps, offset, limit );
		}
		catch( final SQLException e )
		{
			throw new OMException( STRINGS[5], e );
		}
		finally
		{
			Peer.closePreparedStmt( ps );
		}
	}

	/**
	 * Get all enabled Scheduled Tasks for a given offset and limit
	 * 
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 */
	public static Records doGetAllEnabled( final int offset, final int limit )
	throws OMException, OMNotFoundException
	{
		Connection con = null;
		try
		{
			// This method has no connection-taking overload; a caller holding a connection can
			// call doGetByFlags(1, con, offset, limit) directly.
			con = DataEngine.getEmbeddedConnection();
			// flag value 1 selects the enabled tasks
			return doGetByFlags( 1, con, offset, limit );
		}
		catch( final SQLException e )
		{
			throw new OMException( STRINGS[0], e );
		}
		finally
		{
			Peer.closeConnection( con );
		}
	}
	
	public static Records doGetByFlags( final int flags, final int offset, final int limit )
	throws OMException, OMNotFoundException
	{
		Connection con = null;
		try
		{
			con = DataEngine.getEmbeddedConnection();
			return doGetByFlags( flags, con, offset, limit );
		}
		catch( final SQLException e )
		{
			throw new OMException( STRINGS[0], e );
		}
		finally
		{
			Peer.closeConnection( con );
		}
	}
	
	public static Records doGetByFlags( final int flags, final Connection con, final int offset, final int limit )
	throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		try
		{
			ps = Peer.prepareSelectStatement( con, SELECT_ALL_BY_FLAGS_STATEMENT );
			// Logs the statement text and its placeholder count, which should read 2 to match the
			// two setInt calls below.
			if( logger.isDebugEnabled() )
			{
				logger.debug( STRINGS[13] + SELECT_ALL_BY_FLAGS_STATEMENT );
				logger.debug( STRINGS[15] + ps.getParameterMetaData().getParameterCount() );
			}
			// The same flags value fills both placeholders.
			ps.setInt( 1, flags );
			ps.setInt( 2, flags );
			return ScheduledTaskPeer._doMultipleSelect( new ScheduledTaskPeer(), ps, offset, limit );
		}
		catch( final SQLException e )
		{
			throw new OMException( STRINGS[14], e );
		}
		finally
		{
			Peer.closePreparedStmt( ps );
		}
	}
	
	/**
	 * Delete All Scheduled Tasks for given host
	 * 
	 * @param host
	 * @return
	 * @throws OMException
	 */
	public static int doDeleteAllByHost( final Host host )
	throws OMException
	{
		return doDeleteAllByHost( host.getHostID() );
	}
	
	public static int doDeleteAllByHost( final UUID host_id )
	throws OMException
	{
		Connection con = null;
		try
		{
			// Unlike the lookup overloads above, which only close their connection, this one
			// commits before closing so the delete is kept.
			con = DataEngine.getEmbeddedConnection();
			return doDeleteAllByHost( host_id, con );
		}
		catch( final SQLException e )
		{
			throw new OMException( STRINGS[18], e );
		}
		finally
		{
			Peer.commitAndCloseConnection( con );
		}
	}
	
	public static int doDeleteAllByHost( final UUID host_id, final Connection con )
	throws OMException
	{
		PreparedStatement ps = null;
		int cnt = 0;
		try
		{
			ps = Peer.prepareSelectStatement( con, DELETE_ALL_HOST_ID_STATEMENT );
			ps.setLong( 1, host_id.getMostSignificantBits() );
			ps.setLong( 2, host_id.getLeastSignificantBits() );		
			// executeUpdate gives the number of rows removed, 0 when the host has no scheduled
			// tasks.
			cnt = ps.executeUpdate();
		}
		catch( final SQLException e )
		{
			throw new OMException( STRINGS[6], e );
		}
		finally
		{
			Peer.closePreparedStmt( ps );
		}
		return cnt;
	}
	
	public static Task doGetTaskForScheduledTask( final BaseScheduledTask bst )
	throws OMException, OMNotFoundException
	{
		// Loads the task by the scheduled task's id from the database instead of using any task
		// already held by bst.
		return doGetTaskForScheduledTask( bst.getScheduledTaskID() );
	}
	
	public static Task doGetTaskForScheduledTask( final UUID schedTaskID )
	throws OMException, OMNotFoundException
	{
		Connection con = null;
		try
		{
			// Like the delete path, this overload commits before closing its connection.
			con = DataEngine.getEmbeddedConnection();
			return doGetTaskForScheduledTask( schedTaskID, con );
		}
		catch( final SQLException e )
		{
			throw new OMException( STRINGS[2], e );
		}
		finally
		{
			Peer.commitAndCloseConnection( con );
		}
	}
	
	public static Task doGetTaskForScheduledTask( final UUID schedTaskID, final Connection con )
	throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		InputStream is = null;
		ObjectInputStream ois = null;
		Task obj = null;
		
		try
		{
			// Only the first matching row is read; an empty result throws whatever Peer.getOMNFE
			// returns.
			ps = Peer.prepareSelectStatement( con, SELECT_TASK_BY_SCHEDULED_TASK_ID_STATEMENT );
			ps.setLong( 1, schedTaskID.getMostSignificantBits() );
			ps.setLong( 2, schedTaskID.getLeastSignificantBits() );
			rs = ps.executeQuery();
			if( rs.next() )
			{
				is = rs.getBinaryStream( TASK_COL );
				try
				{
					// A deserialization failure or a stored object that is not a Task becomes
					// OMException with the cause attached.
					ois = new ObjectInputStream( is );
					obj = ( Task )ois.readObject();
				}
				catch( Exception e )
				{
					throw new OMException( STRINGS[11], e );
				}
			}
			else
			{
				throw Peer.getOMNFE();
			}
			// Every task loaded here has init() called before it is returned.
			obj.init();
		}
		catch( final SQLException e )
		{
			throw new OMException( STRINGS[12], e );
		}
		finally
		{
			// The result set is closed before the statement that produced it.
			Peer.closeResultSet( rs );
			Peer.closePreparedStmt( ps );
		}
		return obj;
	}

	/**
	 * Applies the extra mask that single-character entries carry.
	 */
	private static char[] unmask( final String text )
	{
		// toCharArray returns a fresh copy, so the XOR steps here and in decode never alter the
		// literal.
		final char[] chars = text.toCharArray();
		// Only one-character entries get this extra XOR; decode then applies key 100 at index 0,
		// so such a character ends up XORed with 0x5C ^ 100 = 56 overall, while longer entries
		// skip this step.
		if( chars.length == 1 )
		{
			chars[0] ^= 0x5C;
		}
		return chars;
	}

	/**
	 * XORs each character with a rotating five-value key and interns the result.
	 */
	private static String decode( final char[] chars )
	{
		// The key depends on the position mod 5: 100, 10, 83, 23, then 92, repeating; for example,
		// index 7 gives 7 % 5 = 2 and key 83. XOR is its own inverse, so the same keys applied
		// again restore the input.
		for( int i = 0; i < chars.length; i++ )
		{
			int key;
			switch( i % 5 )
			{
				case 0:
					key = 100;
					break;
				case 1:
					key = 10;
					break;
				case 2:
					key = 83;
					break;
				case 3:
					key = 23;
					break;
				default:
					key = 92;
					break;
			}
			chars[i] = (char) ( chars[i] ^ key );
		}
		// intern() returns the pooled instance, so equal decoded strings share one String object.
		return new String( chars ).intern();
	}
	
}
