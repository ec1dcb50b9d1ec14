package com.dalralin.backup.server.om;

/**
 * A MySQL instance backed up within a recovery point.
 */
public class MYSQLIncremental extends BaseMYSQLIncremental {
	private static final long serialVersionUID = 1L;
}
