/*
 * Lets quota code read and load usage and quota, change usage by a signed byte delta, and name the
 * resource in messages, all without knowing the kind of resource.
 */
package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.util.ServerException;

/**
 * Something whose disk usage is counted against a quota: a volume, host, disk safe or storage disk.
 */
public interface LimitedResource {

	long getUsage();

	Quota getQuota();

	void loadUsageAndQuota() throws ServerException;

	void updateUsage(long delta) throws ServerException;

	String getType();

	Object getIdentifier();

	String getFriendlyName();
}
