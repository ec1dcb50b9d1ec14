package com.dalralin.license;

import com.dalralin.backup.server.web.rpc.client.LicenseClient;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;

/**
 * Stand-in for the maker's licence activation service, which cannot be had. It refuses every
 * activation and hands out no key.
 */
public class LicenseActivationService implements LicenseClient {
	public byte[] activateV2(UUID uuid, String macAddress, PublicKey publicKey, String customerId, long keyVersion,
			String serverVersion, long productCode) throws KeyException {
		throw new KeyException("The licence activation service refuses the activation");
	}
}
