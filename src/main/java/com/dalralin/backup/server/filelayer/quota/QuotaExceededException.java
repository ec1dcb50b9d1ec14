/*
 * Builds its message once, at construction, from the resource's name, quota and usage, giving for
 * example "... is over its quota of 1.5 GB (2 GB used)".
 */
package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.util.ServerException;

/**
 * A write would take a limited resource over its quota.
 */
public class QuotaExceededException extends ServerException {
	private static final long serialVersionUID = 1L;

	public QuotaExceededException(LimitedResource resource) {
		super(msgFromLimitedResource(resource));
	}

	public static String msgFromLimitedResource(LimitedResource resource) {
		return resource.getFriendlyName() + " is over its quota of " + resource.getQuota().getFriendlyDiskString()
				+ " (" + Quota.getFriendlyDiskString(resource.getUsage()) + " used)";
	}
}
