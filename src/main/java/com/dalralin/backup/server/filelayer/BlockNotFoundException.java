/*
 * Carries no message and no cause; callers tell this case apart by its type alone.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ServerException;

/**
 * No block is waiting to be read.
 */
public class BlockNotFoundException extends ServerException {
	private static final long serialVersionUID = 1L;

	public BlockNotFoundException() {
		super();
	}
}
