/*
 * A single call, activateV2, sends the server's id, MAC address, public key, customer id, key
 * version, server version and product code. It returns the licence key as bytes, or fails with a
 * key, server or crypto exception.
 */
package com.dalralin.backup.server.web.rpc.client;

import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;

/**
 * The vendor's licence activation service: it turns a server's identity into its licence key.
 */
public interface LicenseClient {
	byte[] activateV2(UUID uuid, String macAddress, PublicKey publicKey, String customerId, long keyVersion,
			String serverVersion, long productCode) throws KeyException, ServerException, CryptoException;
}
