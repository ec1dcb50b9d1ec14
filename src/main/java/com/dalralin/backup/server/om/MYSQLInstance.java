package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

/**
 * A MySQL server on a host whose databases are backed up.
 */
public class MYSQLInstance extends BaseMYSQLInstance {
	private static final long serialVersionUID = 1L;

	protected MYSQLInstance(UUID mysqlInstanceID) {
		super(mysqlInstanceID);
	}
}
