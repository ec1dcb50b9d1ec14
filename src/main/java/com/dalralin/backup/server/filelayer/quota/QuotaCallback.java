/*
 * Two notifications, each carrying only a text message.
 */
package com.dalralin.backup.server.filelayer.quota;

/**
 * Told by a quota tracker when its resource goes over quota or the disk fills, or when the tracker fails.
 */
public interface QuotaCallback {
	void onQuotaExceeded(String message);

	void onError(String message);
}
