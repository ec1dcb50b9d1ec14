/*
 * Captures a snapshot of license and disk usage state for display. The constructor reads every
 * value once from LicenseKeyInfo, LicenseManager, BUServer and the volume peer client, so later
 * changes are not seen until a new instance is built. Most getters just return the stored values.
 * The disk checks combine diskUsage with diskUsageLimit, and the message getters return fixed
 * texts from MESSAGES.
 */
package com.dalralin.backup.server.web.util.licenseUtil;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.key.LicenseKeyInfo;
import com.dalralin.util.key.ProductCodeFormatter;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class LicenseKeyStatus implements Serializable {
	private static final long serialVersionUID = 2L;
	
	private long keyVersion = 65792L;
	private UUID productKey;
	private boolean keyFileExists;
	private boolean keyOK;
	private String lastErrorMsg;
	
	private boolean isMeteredBilling;
	private boolean isMeteredBillingStatusOK;
	private boolean maxDiskUsageReportFailuresExceeded;
	private long diskUsage;
	private long diskUsageLimit;

	private boolean isTimeLimited;
	private boolean isExpired;
	private Date expireDate;	
	private boolean maxTimeLimitFailuresExceeded;
	private boolean isPooledLicense;
	private boolean isPooledLicenseStatusOK;
	private boolean maxPooledLicenseReportFailuresExceeded;
	
	private String pooledLicenseReportLastErrMsg;
	private String installedProductCodeString;
	private String licensedProductCodeString;
	
	private boolean productOK;
	private boolean canRun;
	private boolean diskUsageApplies;
	private List warnings;
	/**
	 * Fixed texts: index 0 stands for an unlimited disk limit, index 1 is the
	 * metered-billing-not-supported text, and indexes 2 to 4 are the three failure-limit messages.
	 */
	private static final String[] MESSAGES;

	static {
		String[] decodedStrings = new String[5];
		decodedStrings[0] = decode("");
		decodedStrings[1] = decode("");
		decodedStrings[2] = decode("");
		decodedStrings[3] = decode("");
		decodedStrings[4] = decode("");
		MESSAGES = decodedStrings;
	}

	// Strings are stored XOR-encoded with a five-character key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 27;
					break;
				case 1:
					key = 33;
					break;
				case 2:
					key = 11;
					break;
				case 3:
					key = 16;
					break;
				default:
					key = 26;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Every value is fetched here and nowhere else, so creating an instance queries the key info,
	 * the license manager and the volume store each time.
	 */
	public LicenseKeyStatus() {
		LicenseKeyInfo keyInfo = LicenseKeyInfo.getInstance();
		this.productKey = keyInfo.getProductKey();
		this.keyFileExists = keyInfo.areKeysLoaded();
		this.keyOK = !keyInfo.isKeyInvalid();
		this.warnings = keyInfo.getWarnings();
		this.lastErrorMsg = keyInfo.getLastErrorMsg();
		this.isTimeLimited = keyInfo.isTimeLimited();
		this.licensedProductCodeString = ProductCodeFormatter.format(keyInfo.getProductCode());
		this.isMeteredBilling = keyInfo.isMeteredBilling();
		this.isPooledLicense = keyInfo.isPooled();
		
		LicenseManager licenseManager = LicenseManager.getInstance();
		// Manager results are stored as returned, except the three fields built with a leading
		// negation, which hold the inverse of the manager's answer.
		this.isExpired = licenseManager.isTrialValid();
		this.expireDate = licenseManager.getTrialExpiry();
		this.maxTimeLimitFailuresExceeded = !licenseManager.isTrialActive();
		this.isMeteredBillingStatusOK = licenseManager.checkDiskUsage();
		this.maxDiskUsageReportFailuresExceeded = !licenseManager.isEvalPassing();
		this.diskUsageLimit = licenseManager.getDiskLimitBytes();
		this.isPooledLicenseStatusOK = licenseManager.isEvalValid();
		this.maxPooledLicenseReportFailuresExceeded = !licenseManager.isEvalPassing();
		this.pooledLicenseReportLastErrMsg = licenseManager.getEvalMessage();
		this.canRun = licenseManager.isLicensed();
		this.installedProductCodeString = ProductCodeFormatter.format(BUServer.getInstalledProductCode());
		this.productOK = licenseManager.checkLicenseKey();
		
		try {
			// Sums usage over all volumes. On OMException diskUsage becomes -1 instead of letting
			// the constructor fail.
			this.diskUsage = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doSumDiskUsageAllVolumes();
		} catch (OMException e) {
			this.diskUsage = -1;
		}

		// True when the server edition either bills or limits by disk usage.
		this.diskUsageApplies = (BUServer.isDiskUsageBilledEdition() || BUServer.isDiskUsageLimitedEdition());
	}

	public long getKeyVersion() {
		return keyVersion;
	}

	public UUID getProductKey() {
		return productKey;
	}

	public boolean keyFileExists() {
		return keyFileExists;
	}

	public boolean keyOK() {
		return keyOK;
	}

	public List getWarnings() {
		return warnings;
	}

	public String getLastErrorMsg() {
		return lastErrorMsg;
	}

	public boolean isTimeLimited() {
		return isTimeLimited;
	}

	public boolean isExpired() {
		return isExpired;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public boolean maxTimeLimitFailuresExceeded() {
		return maxTimeLimitFailuresExceeded;
	}
	
	/**
	 * The message getters return fixed texts whatever the flags hold; pairing a message with its
	 * flag is left to the caller.
	 */
	public String getMaxTimeLimitFailuresExceededMsg() {
		return MESSAGES[2];
	}

	public String getInstalledProductCodeString() {
		return installedProductCodeString;
	}

	public String getLicensedProductCodeString() {
		return licensedProductCodeString;
	}

	public boolean isProductOK() {
		return productOK;
	}

	public boolean canRun() {
		return canRun;
	}

	public boolean isMeteredBilling() {
		return isMeteredBilling;
	}

	public boolean isMeteredBillingStatusOK() {
		return isMeteredBillingStatusOK;
	}

	public boolean maxDiskUsageReportFailuresExceeded() {
		return maxDiskUsageReportFailuresExceeded;
	}
	
	public String getMaxDiskUsageReportFailuresExceededMsg() {
		return MESSAGES[3];
	}
	
	public String getMeteredBillingNotSupportedMsg() {
		return MESSAGES[1];
	}
	
	public String getMaxPooledLicenseReportFailuresExceededMsg() {
		return MESSAGES[4];
	}
	
	public boolean isPooledLicense() {
		return isPooledLicense;
	}
	
	public boolean isPooledLicenseStatusOK() {
		return isPooledLicenseStatusOK;
	}
	
	public String getPooledLicenseReportLastErrMsg() {
		return pooledLicenseReportLastErrMsg;
	}
	
	public boolean maxPooledLicenseReportFailuresExceeded() {
		return maxPooledLicenseReportFailuresExceeded;
	}
	
	public long getDiskUsage() {
		return diskUsage;
	}
	
	/**
	 * Formatting is done by Quota; after a failed sum this receives -1.
	 */
	public String getDiskUsageString() {
		return Quota.getFriendlyDiskString(diskUsage);
	}
	
	/**
	 * As in LicenseFeatureStatus, the exact limit 4294967295 means no limit.
	 */
	public boolean isDiskUsageLimited() {
		return !(diskUsageLimit == 4294967295L);
	}
	
	public long getDiskUsageLimit() {
		return diskUsageLimit;
	}
	
	/**
	 * The unlimited case returns MESSAGES[0] instead of a formatted size.
	 */
	public String getDiskUsageLimitString() {
		if (diskUsageLimit == 4294967295L) {
			return MESSAGES[0];
		}
		return Quota.getFriendlyDiskString(diskUsageLimit);
	}
	
	public boolean isDiskUsageOK() {
		// With limit 100, usage 99 is OK and usage 100 is not. With no limit the result is always
		// true, and a failed sum of -1 is below any positive limit.
		return !isDiskUsageLimited() || diskUsage < diskUsageLimit;
	}
	
	public boolean getDiskUsageApplies() {
		return diskUsageApplies;
	}

	@Override
	public String toString() {
		// Commons Lang reflection lists the instance fields, so a newly added field shows up
		// without changes here.
		return ToStringBuilder.reflectionToString(this);
	}

}
