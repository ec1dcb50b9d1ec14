package com.dalralin.backup.server.keycheck.client;

import com.dalralin.util.key.KeyException;

/** Answers licence questions for every node of the server. */
public interface KeyCheckClient {
	/** Whether the licence enables the module with the given feature id. */
	boolean isModuleEnabled(long featureId) throws KeyException;
}
