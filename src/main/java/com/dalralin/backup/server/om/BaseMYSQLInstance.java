/*
 * Holds the persisted settings of one MySQL server on a host, saved through MYSQLInstancePeer: its
 * host and partition, its socket, socket type, port, user and password, its data, InnoDB data and
 * log directories, the commands that start and stop it, a description and flags. Every setter
 * marks the object modified so save writes the change. Objects are built only from an id, and all
 * other fields start at null or zero until set.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

/**
 * The stored fields of a MySQL server on a host: how to reach it, where its data lies and how to start and stop it.
 */
public abstract class BaseMYSQLInstance extends BaseObject {
	private static final long serialVersionUID = 1L;

	protected UUID mysqlInstanceID;
	protected Host host;
	protected Partition partition;
	protected String mysqlSocket;
	/**
	 * Kept as a plain int; this class gives its values no meaning.
	 */
	protected int socketType;
	protected int mysqlPort;
	protected String mysqlUser;
	protected String mysqlPass;
	protected String mysqlDataDir;
	protected String mysqlStartCommand;
	protected String mysqlStopCommand;
	protected String description;
	protected String innoDataDir;
	protected String innoLogDir;
	/**
	 * Held beside mysqlDataDir as a separate field; this class never chooses one over the other.
	 */
	protected String mysqlDataOverrideDir;
	protected int flags;

	/**
	 * The id is the only value taken, so a new instance needs a UUID from its caller, whereas a
	 * new host makes its own.
	 */
	protected BaseMYSQLInstance(UUID mysqlInstanceID) {
		this.mysqlInstanceID = mysqlInstanceID;
	}

	protected Peer getPeer() {
		return new MYSQLInstancePeer();
	}

	public String toString() {
		// Shows the description, not a host or socket, beside the id; a null description prints as
		// null.
		return description + " (" + mysqlInstanceID + ")";
	}

	public UUID getMysqlInstanceID() {
		return mysqlInstanceID;
	}

	public void setMysqlInstanceID(UUID mysqlInstanceID) {
		this.mysqlInstanceID = mysqlInstanceID;
		setModified(true);
	}

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
		setModified(true);
	}

	public Partition getPartition() {
		return partition;
	}

	public void setPartition(Partition partition) {
		this.partition = partition;
		setModified(true);
	}

	public String getMysqlSocket() {
		return mysqlSocket;
	}

	public void setMysqlSocket(String mysqlSocket) {
		this.mysqlSocket = mysqlSocket;
		setModified(true);
	}

	public int getSocketType() {
		return socketType;
	}

	public void setSocketType(int socketType) {
		this.socketType = socketType;
		setModified(true);
	}

	public int getMysqlPort() {
		return mysqlPort;
	}

	public void setMysqlPort(int mysqlPort) {
		this.mysqlPort = mysqlPort;
		setModified(true);
	}

	public String getMysqlUser() {
		return mysqlUser;
	}

	public void setMysqlUser(String mysqlUser) {
		this.mysqlUser = mysqlUser;
		setModified(true);
	}

	public String getMysqlPass() {
		return mysqlPass;
	}

	public void setMysqlPass(String mysqlPass) {
		// Like every other setter, this keeps the value exactly as passed and marks the object
		// modified.
		this.mysqlPass = mysqlPass;
		setModified(true);
	}

	public String getMysqlDataDir() {
		return mysqlDataDir;
	}

	public void setMysqlDataDir(String mysqlDataDir) {
		this.mysqlDataDir = mysqlDataDir;
		setModified(true);
	}

	public String getMysqlStartCommand() {
		return mysqlStartCommand;
	}

	public void setMysqlStartCommand(String mysqlStartCommand) {
		this.mysqlStartCommand = mysqlStartCommand;
		setModified(true);
	}

	public String getMysqlStopCommand() {
		return mysqlStopCommand;
	}

	public void setMysqlStopCommand(String mysqlStopCommand) {
		this.mysqlStopCommand = mysqlStopCommand;
		setModified(true);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		setModified(true);
	}

	public String getInnoDataDir() {
		return innoDataDir;
	}

	public void setInnoDataDir(String innoDataDir) {
		this.innoDataDir = innoDataDir;
		setModified(true);
	}

	public String getInnoLogDir() {
		return innoLogDir;
	}

	public void setInnoLogDir(String innoLogDir) {
		this.innoLogDir = innoLogDir;
		setModified(true);
	}

	public String getMysqlDataOverrideDir() {
		return mysqlDataOverrideDir;
	}

	public void setMysqlDataOverrideDir(String mysqlDataOverrideDir) {
		this.mysqlDataOverrideDir = mysqlDataOverrideDir;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}
}
