/*
 * Describes a MySQL server on a host: how to connect to it, its credentials, and its data and log
 * directories. Three flag bits record which directories the user chose himself. Each setter
 * changes just its own bit through Util.setBits and the base setFlags. toArray turns the instance
 * into a flat array for the API.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

/**
 * A MySQL server on a host whose databases are backed up.
 */
public class MYSQLInstance extends BaseMYSQLInstance {
	private static final long serialVersionUID = 1L;

	/** Flag bits: the user set the MySQL data, InnoDB data or InnoDB log directory himself. */
	private static final int FLAG_USER_MYSQL_DATA_DIR = 1;
	private static final int FLAG_USER_INNODB_DATA_DIR = 2;
	private static final int FLAG_USER_INNODB_LOG_DIR = 4;

	protected MYSQLInstance(UUID mysqlInstanceID) {
		super(mysqlInstanceID);
	}

	/** A new instance of the host, reached through a socket file (socket type 1) or a host and port (2). */
	public MYSQLInstance(Host host, String mysqlSocket, int socketType, int mysqlPort, String mysqlUser,
			String mysqlPass, String description) {
		// A new instance gets a fresh UUID; its directories and flags start unset.
		this(new UUID());
		this.host = host;
		this.mysqlSocket = mysqlSocket;
		this.socketType = socketType;
		this.mysqlPort = mysqlPort;
		this.mysqlUser = mysqlUser;
		this.mysqlPass = mysqlPass;
		this.description = description;
	}

	public void setUserOverrideMySQLDataDir(boolean override) {
		// Clearing one override bit keeps the other two: from flags 7, turning off the data dir
		// override gives 6.
		setFlags(Util.setBits(flags, override, FLAG_USER_MYSQL_DATA_DIR));
	}

	public void setUserOverrideInnoDBDataDir(boolean override) {
		setFlags(Util.setBits(flags, override, FLAG_USER_INNODB_DATA_DIR));
	}

	public void setUserOverrideInnoDBLogDir(boolean override) {
		setFlags(Util.setBits(flags, override, FLAG_USER_INNODB_LOG_DIR));
	}

	/** The instance for the API; the password stays out. */
	public Object[] toArray() {
		// The order is id, host id, description, socket type, socket, port, user, data dir, InnoDB
		// data dir and InnoDB log dir. Only the three directories turn null into "", and the host
		// must be set.
		return new Object[] { getMysqlInstanceID().toString(), getHost().getHostID().toString(), getDescription(),
				Integer.valueOf(getSocketType()), getMysqlSocket(), Integer.valueOf(getMysqlPort()), getMysqlUser(),
				getMysqlDataDir() != null ? getMysqlDataDir() : "", getInnoDataDir() != null ? getInnoDataDir() : "",
				getInnoLogDir() != null ? getInnoLogDir() : "" };
	}
}
