package com.dalralin.backup.server.om;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.task.LogCleanupTask;
import com.dalralin.backup.server.task.SystemQuotaCheckTask;
import com.dalralin.backup.server.task.Task;

import edu.columbia.cpl.Recurrence;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import org.apache.log4j.Logger;

public class DataEngine {
	private static Logger logger;

	public static final String DATABASE_USERNAME;

	public static final String[] PERMANENT_TABLE_NAMES;

	/** Index names and the statements that create them */
	public static final String[][] INDICES;

	private static final String[] stringTable;

	/**
	 * Create all system tasks
	 * 
	 * @throws OMException
	 */
	protected static void initSystemTasks() throws OMException
	{
		ArrayList<Class> required = new ArrayList<Class>();
		required.add(SystemQuotaCheckTask.class);
		required.add(LogCleanupTask.class);

		if (logger.isDebugEnabled())
			logger.debug(stringTable[12] + required);

		Recurrence recurrence = ScheduledTask.createDefaultWeeklyRecurrence();

		int flags = 3;
		ScheduledTask scheduledTask;
		Task task;
		Class taskNeeded, taskToDelete;
		Collection existingDeletableTasks = null;

		try
		{
			// "Not found" is treated like an empty result, so only the creation loop below runs.
			existingDeletableTasks = ScheduledTaskPeer.doGetByFlags(2, 0,
					Integer.MAX_VALUE);
		}
		catch (OMNotFoundException oe)
		{
			existingDeletableTasks = null;
		}

		if (existingDeletableTasks != null)
		{

			if (logger.isDebugEnabled())
				logger.debug(stringTable[20] + existingDeletableTasks.size() + stringTable[13]);

			Iterator itr = existingDeletableTasks.iterator();
			while (itr.hasNext())
			{
				scheduledTask = (ScheduledTask) itr.next();

				try
				{
					taskToDelete = scheduledTask.getTask().getClass();
					// A class still in the list is matched and removed here, so it is not created
					// again below. A second scheduled task of the same class finds it already
					// removed and goes on to the deletable check.
					if (required.remove(taskToDelete))
					{
						if (logger.isDebugEnabled())
							logger.debug(stringTable[15] + scheduledTask.getScheduledTaskName() + stringTable[14]
									+ taskToDelete);
						continue;
					}

					if (scheduledTask.getTask().isDeletableTask())
					{
						// Deletable tasks are left alone.
					}
					else
					{
						if (logger.isDebugEnabled())
							logger.error(stringTable[18] + scheduledTask.getScheduledTaskName() + stringTable[14]
									+ taskToDelete);
						else
							logger.error(stringTable[18] + scheduledTask.getScheduledTaskName() + ".");

						/** Remove the task's runs before the task itself. */
						TaskRunPeer.doRemoveAllFromScheduledTask(scheduledTask);
						Peer.doDelete(scheduledTask);

						logger.warn(stringTable[11] + scheduledTask.getScheduledTaskName() + ".");
					}
				}
				catch (OMException omne)
				{
					/** Keep scrolling through the exceptions to see if we just can't find a class */
					Throwable t = omne;
					// Walks the cause chain below the top exception. A ClassNotFoundException at
					// any depth deletes the scheduled task and its runs. The top exception itself
					// is not tested.
					while (t.getCause() != null)
					{
						t = t.getCause();
						if (t.getClass().equals(ClassNotFoundException.class))
						{
							/** Remove the task's runs before the task itself. */
							TaskRunPeer.doRemoveAllFromScheduledTask(scheduledTask);
							Peer.doDelete(scheduledTask);

							logger.warn(stringTable[11] + scheduledTask.getScheduledTaskName() + ".");
							break;
						}
					}

					if (t == null)
					{
						logger.error(omne);
					}

				}
			}

		}

		// Holds only the required classes with no existing scheduled task. Each one is scheduled
		// with flags 3 and the shared weekly recurrence.
		Iterator itr = required.iterator();
		while (itr.hasNext())
		{
			taskNeeded = (Class) itr.next();
			try
			{
				// Needs an accessible no-argument constructor. A class that fails is logged and
				// the remaining classes are still tried.
				task = (Task) taskNeeded.newInstance();
				logger.info(stringTable[16] + task.getTaskName());
				scheduledTask = new ScheduledTask(task.getTaskName(), null, task, recurrence, flags);
				scheduledTask.save();
				logger.info(stringTable[19] + task.getTaskName());
			}
			catch (InstantiationException ie)
			{
				logger.error(stringTable[17] + taskNeeded, ie);
			}
			catch (IllegalAccessException iae)
			{
				logger.error(stringTable[17] + taskNeeded, iae);
			}

		}

	}

	protected static int[] mapIndices(Statement statement, DatabaseMetaData databaseMetaData) throws SQLException
	{
		// Slots line up with INDICES. A slot is 1 if the index name was found on any permanent
		// table, otherwise 0.
		int[] doIndicesExist = new int[INDICES.length]; // initialized to 0
		ResultSet resultSet = null;
		for (String tableName : PERMANENT_TABLE_NAMES)
		{
			try
			{
				resultSet = databaseMetaData.getIndexInfo(null, stringTable[54], tableName, false,
						false);

				if (logger.isDebugEnabled())
					logger.debug(stringTable[89] + tableName + stringTable[86]);

				while (resultSet.next())
				{

					if (logger.isDebugEnabled())
						logger.debug(stringTable[88] + resultSet.getString(6) + stringTable[87]
								+ resultSet.getString(9) + ".");

					for (int i = 0; i < INDICES.length; i++)
					{

						// Names are compared ignoring case. An entry with a null name never
						// matches, so its slot stays 0.
						if (INDICES[i][0] != null
								&& INDICES[i][0].equalsIgnoreCase(resultSet.getString(6)))
						{
							if (logger.isDebugEnabled())
								logger.debug(stringTable[90] + resultSet.getString(6) + ".");

							doIndicesExist[i] = 1; // this index exists
						}

					} // end for loop on indices

				} // end while resultSet.next()
				resultSet.close();
				// Cleared so the catch below does not close an already closed result set.
				resultSet = null;
			}
			catch (SQLException se)
			{
				// A failure while closing is dropped so the original exception is the one
				// rethrown.
				if (resultSet != null)
					try
					{
						resultSet.close();
					}
					catch (SQLException essqle)
					{
					}
				throw se;
			}

		} // end for each table

		return doIndicesExist;

	} // end mapIndices

	protected static void initIndices(Statement statement,
			DatabaseMetaData databaseMetaData, boolean doCreate) throws SQLException
	{
		if (doCreate)
			logger.info(stringTable[85]);

		int[] doIndicesExist = mapIndices(statement, databaseMetaData);

		for (int i = 0; i < INDICES.length; i++)
		{
			// Only with doCreate is an existing index dropped. Its slot is reset to 0 so the next
			// check recreates it. An entry with no create statement is dropped and not recreated.
			if (doIndicesExist[i] == 1 && doCreate)
			{
				// index already exists.  if doCreate, delete and recreate.
				statement.execute(stringTable[1] + INDICES[i][0]);
				logger.info(stringTable[3] + INDICES[i][0] + stringTable[4]);
				doIndicesExist[i] = 0;
			}

			if (doIndicesExist[i] == 0 && INDICES[i][1] != null)
			{
				// index does NOT exist, and there IS a query to create it
				logger.info(stringTable[3] + INDICES[i][0] + stringTable[7]);
				statement.execute(INDICES[i][1]);
				logger.info(stringTable[3] + INDICES[i][0] + stringTable[8]);

			}

		}

	}

	public static void initIndices(boolean doCreate) throws OMException
	{
		Connection connection = null;
		Statement statement = null;
		DatabaseMetaData databaseMetaData = null;

		try
		{
			connection = getEmbeddedConnection();
			databaseMetaData = connection.getMetaData();
			statement = connection.createStatement();

			int[] doIndicesExist = mapIndices(statement, databaseMetaData);

			// The index map is read on its own connection, which is closed before any index is
			// dropped or created.
			statement.close();
			statement = null;
			connection.close();
			connection = null;

			for (int i = 0; i < INDICES.length; i++)
			{
				// Each index gets its own serializable connection and is committed on its own. An
				// SQLException stops the loop, and indices handled before it stay committed.
				connection = getEmbeddedConnection();
				connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
				statement = connection.createStatement();

				if (doIndicesExist[i] == 1 && doCreate)
				{
					// index already exists.  if doCreate, delete and recreate.
					statement.execute(stringTable[2] + TaskRunPeer.TABLE_NAME + stringTable[6]);

					statement.execute(stringTable[1] + INDICES[i][0]);
					logger.info(stringTable[3] + INDICES[i][0] + stringTable[4]);

					doIndicesExist[i] = 0;
				}

				if (doIndicesExist[i] == 0 && INDICES[i][1] != null)
				{
					// index does NOT exist, and there IS a query to create it
					logger.info(stringTable[3] + INDICES[i][0] + stringTable[7]);
					statement.execute(INDICES[i][1]);
					logger.info(stringTable[3] + INDICES[i][0] + stringTable[8]);

				}

				statement.close();
				statement = null;
				connection.commit();
				connection.close();
				connection = null;
			}
		}
		catch (SQLException se)
		{
			throw new OMException(stringTable[5], se);
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (SQLException se)
				{
					logger.error(stringTable[10], se);
				}
			try
			{
				// Closes whatever the failing iteration left open. After normal completion both
				// fields are already null.
				if (connection != null && !connection.isClosed())
					connection.close();
			}
			catch (SQLException se)
			{
				logger.error(stringTable[9], se);
			}
		}

	}

	protected static void recoverDefaultSuperUser(Connection connection) throws OMException
	{
		// Runs only when the system property is present. A blank value restores the default
		// superuser. Any other value is used as the name, with a forced password change.
		if (System.getProperties().containsKey(stringTable[175]))
		{
			String desiredUsername;
			logger.warn(stringTable[176]);
			desiredUsername = System.getProperty(stringTable[175], null);

			if (desiredUsername == null || (desiredUsername.trim().length() <= 0))
			{
				// Set it back to the default.
				logger.warn(stringTable[177]);
				createSuperUser(connection);
			}
			else
			{
				logger.warn(stringTable[178]);
				createSuperUser(connection, desiredUsername, true);
			}
		}
	}

	protected static void initDefaultObjects(Connection connection) throws OMException
	{
		createSuperUser(connection);
		if (BUServer.isDefaultStorageEnabled())
		{
			/** Create a default storage pool */
			StoragePool defaultStoragePool = new StoragePool(stringTable[174]);
			Peer.doSave(defaultStoragePool, connection);
			logger.info(stringTable[170]);

			/** Create a default volume */
			Volume v = new Volume(defaultStoragePool, stringTable[174]);
			v.enableAllScheduleFrequencies();
			Peer.doSave(v, connection);
			logger.info(stringTable[171]);

			// The disk path comes from a system property read at this point.
			StorageDisk storageDisk = new StorageDisk(System.getProperty(stringTable[173]));
			storageDisk.setStoragePool(defaultStoragePool);
			Peer.doSave(storageDisk, connection);
			logger.info(stringTable[172]);
		}
	}

	protected static void createSuperUser(Connection connection) throws OMException
	{
		String username = null;
		boolean mustChangePassword = true;
		username = ConfigOptionProperties.getInstance().getProperty(stringTable[0],
				null);

		// A configured name clears the must-change flag. Falling back to DATABASE_USERNAME keeps
		// it set.
		if (username != null)
			mustChangePassword = false;
		else
			username = DATABASE_USERNAME;

		createSuperUser(connection, username, mustChangePassword);
	}

	protected static void createSuperUser(Connection connection, String username,
			boolean mustChangePassword) throws OMException
	{
		User superUser = null;
		boolean created = false;

		try
		{
			// An existing superuser is updated in place, and a new one is built only when the
			// lookup finds none. Either way the fields below overwrite the stored ones.
			superUser = UserPeer.doGetByUsername(stringTable[34], connection);
			created = false;
		}
		catch (OMNotFoundException nse)
		{
			superUser = new User(stringTable[34], "", "", 0);
			// there is no current superuser, so we make one
			created = true;
		}

		superUser.setPassword(username);
		superUser.setIsSuperUser(true);
		superUser.setEnabled(true);
		superUser.setMustChangePassword(mustChangePassword);
		Peer.doSave(superUser, connection);

		logger.info(stringTable[36]
				+ ((created) ? stringTable[35] : stringTable[33]) + ".");

	}

	private static Long pageCacheInPages(Long size)
	{
		// The page size comes from a system property and defaults to 4096. Integer division
		// truncates: 8388608 bytes gives 2048 pages, 10000 bytes gives 2. A null size throws.
		return new Long(size.longValue() / Integer.getInteger(stringTable[32], 4096).intValue());
	}

	private static String getAlterTableColumnStatement(DatabaseMetaData databaseMetaData,
			String tablename, String columnname, String columntype, String constraint,
			String defaultValue)
	{
		ResultSet resultSet = null;
		String sql = null;
		try
		{
			resultSet = databaseMetaData.getColumns(null, stringTable[54], tablename.toUpperCase(), columnname
					.toUpperCase());

			if (resultSet.next())
			{
				// Column 16 of getColumns is CHAR_OCTET_LENGTH. The desired size is doubled to
				// compare in the same units: a length of 100 gives 200, and a column reporting 200
				// is left alone.
				int currentSize = resultSet.getInt(16);

				// Only types containing this marker are compared for size. An existing column of
				// any other type yields no statement.
				if (columntype.indexOf(stringTable[94]) >= 0)
				{ // Desired size is taken as two bytes per character.
					String columnTypeNoConstraint =
							columntype.replaceAll(stringTable[94], "").replaceAll(
									stringTable[100], "").replaceAll(stringTable[92], "")
									.trim();
					int desiredSize = -1;
					try
					{
						// If the stripped type is not a plain integer, no statement is returned
						// and the column stays as it is.
						desiredSize = Integer.parseInt(columnTypeNoConstraint) * 2;
						if (logger.isDebugEnabled())
							logger.debug(stringTable[97] + columnname + stringTable[93]
									+ currentSize + stringTable[95] + desiredSize);
						/** Only alter if it is not the desired size */
						if (desiredSize != currentSize)
						{
							sql = stringTable[101] + tablename + stringTable[96] + columnname
									+ stringTable[91] + columntype;
						}

					}
					catch (NumberFormatException nfe)
					{
						sql = null;
					}

				}

			}
			else
			{
				// A missing column is added with its type, then the optional constraint, then the
				// optional default, in that order.
				sql = stringTable[101] + tablename + stringTable[99] + columnname + " "
						+ columntype;

				if (constraint != null)
					sql = sql + " " + constraint;

				if (defaultValue != null)
					sql = sql + stringTable[98] + defaultValue;
			}
		}
		catch (SQLException se)
		{
			// nothing here.
		}
		finally
		{
			if (resultSet != null)
				try
				{
					resultSet.close();
				}
				catch (SQLException sqle)
				{
					// nothing here.
				}
		}

		return sql;
	}

	/** Adds the column if it is missing, or resizes it when its size differs. */
	protected static void alterColumn(Statement statement,
			DatabaseMetaData databaseMetaData, String tablename, String columnname,
			String columntype, String constraint, String defaultValue) throws SQLException
	{
		String sql = getAlterTableColumnStatement(databaseMetaData, tablename, columnname,
				columntype, constraint, defaultValue);
		// Null means the column already matches or could not be checked.
		if (sql != null)
		{
			if (logger.isDebugEnabled())
				logger.debug(sql);

			statement.execute(sql);
			logger.warn(stringTable[146] + columnname + stringTable[147] + tablename + "\"");
		}
	}

	protected static void addUniqueConstraint(Statement statement,
			DatabaseMetaData databaseMetaData, String indexName, String tableName,
			String[] columnNames) throws SQLException
	{

		/** Check for Index Name */
		ResultSet indexResultSet = null;
		boolean found = false;
		try
		{
			indexResultSet = databaseMetaData.getIndexInfo(null, stringTable[54],
					tableName.toUpperCase(), true, false);

			// Only unique indexes are listed, and the scan stops at the first name match. Lookup
			// errors propagate here, unlike in the foreign key check.
			while (indexResultSet.next() && !found)
			{
				found |= indexName.equalsIgnoreCase(indexResultSet.getString(6));

				if (logger.isDebugEnabled())
				{
					logger
					.debug(stringTable[50] + indexResultSet.getBoolean(4)
							+ "\n" + stringTable[52] + indexResultSet.getString(5)
							+ "\n" + stringTable[49] + indexResultSet.getString(6)
							+ "\n" + stringTable[58] + indexResultSet.getShort(7)
							+ "\n" + stringTable[47]
									+ indexResultSet.getShort(8) // sequence in index
							+ "\n" + stringTable[45] + indexResultSet.getString(9)
							+ "\n" + stringTable[48] + indexResultSet.getString(10)
							+ "\n" + stringTable[51] + indexResultSet.getInt(11)
							+ "\n" + stringTable[55] + indexResultSet.getInt(12)
							+ "\n" + stringTable[46] + indexResultSet.getString(13));
				}

			}
		}
		finally
		{
			if (indexResultSet != null)
				indexResultSet.close();
		}

		if (!found)
		{
			// add the Index Name
			StringBuffer buf = new StringBuffer();
			buf.append(stringTable[44]).append(indexName);
			buf.append(stringTable[56]).append(HostPeer.TABLE_NAME).append(stringTable[53]);

			// Column names are joined with commas and no spaces. An empty array gives "()".
			for (int i = 0; i < columnNames.length; i++)
			{
				if (i > 0)
					buf.append(",");

				buf.append(columnNames[i]);
			}

			buf.append(")");
			if (logger.isDebugEnabled())
				logger.debug(buf.toString());

			statement.execute(buf.toString());
			logger.warn(stringTable[57] + indexName);
		}
	}

	protected static void addForeignKeyConstraint(Statement statement, DatabaseMetaData databaseMetaData, String constraintName, String sourceTable, String[] sourceColumns, String destinationTable, String[] destinationColumns) throws SQLException
	{

		/** Check for Constraint Name */
		ResultSet fkResultSet = null;
		boolean found = false;
		try
		{

			fkResultSet = databaseMetaData.getExportedKeys(null, stringTable[54],
					destinationTable.toUpperCase());

			// Lists keys that reference the destination table and matches on FK_NAME. A failed
			// lookup counts as not found, so the constraint is then added.
			while (fkResultSet.next() && !found)
			{
				found |= constraintName.equalsIgnoreCase((fkResultSet.getString(12)));

				if (logger.isDebugEnabled())
				{
					logger.debug(stringTable[108] + fkResultSet.getString(1) + stringTable[111]+stringTable[110] + fkResultSet.getString(2) + stringTable[111]+stringTable[115] + fkResultSet.getString(3) + stringTable[111]+stringTable[105] + fkResultSet.getString(4) + stringTable[111]+stringTable[113] + fkResultSet.getString(5) + stringTable[111]+stringTable[116] + fkResultSet.getString(6) + stringTable[111]+stringTable[114] + fkResultSet.getString(7) + stringTable[111]+stringTable[102] + fkResultSet.getString(8) + stringTable[111]+stringTable[109] + fkResultSet.getString(12) + stringTable[111]+stringTable[107] + fkResultSet.getString(13));
				}
			}
		}
		catch (SQLException sqle)
		{
			// ignored
		}
		finally
		{
			if (fkResultSet != null)
				try
				{
					fkResultSet.close();
				}
				catch (SQLException sqle)
				{
					// ignored
				}
		}

		if (!found)
		{
			// add the constraint
			StringBuffer buf = new StringBuffer();
			buf.append(stringTable[101]).append(sourceTable).append(stringTable[104]);
			buf.append(constraintName);
			buf.append(stringTable[112]);
			buf.append("(");
			for (int i = 0; i < sourceColumns.length; i++)
			{
				if (i > 0)
					buf.append(",");

				buf.append(sourceColumns[i]);
			}

			buf.append(")");
			buf.append(stringTable[106]);
			buf.append(destinationTable);
			buf.append("(");
			for (int i = 0; i < destinationColumns.length; i++)
			{
				if (i > 0)
					buf.append(",");

				buf.append(destinationColumns[i]);
			}
			buf.append(")");

			statement.execute(buf.toString());

			logger.warn(stringTable[103] + constraintName);
		}

	}

}
