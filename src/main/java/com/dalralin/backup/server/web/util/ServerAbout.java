/*
 * Gathers, once in its constructor, the facts a licence needs about this server. Each fact it
 * cannot find is recorded in errors under that field's name instead of failing. The getters then
 * just return what was found, so a missing MAC address or key is null and should be read together
 * with getErrors.
 */
package com.dalralin.backup.server.web.util;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseKeyStatus;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeyUtil;

import java.io.Serializable;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * What a server tells about itself for its licence: network address, public key, licence
 * status, version and product code, with the errors met while finding them out.
 */
public class ServerAbout implements Serializable {
	private static final long serialVersionUID = 1L;

	private Hashtable errors = new Hashtable();
	private String macAddress;
	private PublicKey publicKey;
	private LicenseKeyStatus licenseKeyStatus;
	private String serverVersion;
	private long productCode;

	public ServerAbout() {
		try {
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			// Stops at the first interface that has a non-empty hardware address;
			// getNetworkInterfaces may return null when the machine has none.
			while (macAddress == null && interfaces != null && interfaces.hasMoreElements()) {
				byte[] address = ((NetworkInterface) interfaces.nextElement()).getHardwareAddress();
				if (address != null && address.length > 0) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < address.length; i++) {
						// Masking gives the byte's 0..255 value, so each byte becomes two
						// lowercase hex digits joined by colons; e.g. bytes 0x0A and 0xFF give
						// "0a:ff".
						sb.append(i == 0 ? "" : ":").append(String.format("%02x", address[i] & 0xff));
					}
					macAddress = sb.toString();
				}
			}
		} catch (SocketException e) {
			// Hashtable refuses null values, so an exception without a message is stored by its
			// toString.
			errors.put("macAddress", e.getMessage() == null ? e.toString() : e.getMessage());
		}
		if (macAddress == null) {
			errors.put("macAddress", "No network interface with a hardware address");
		}
		try {
			publicKey = CryptoKeyUtil.getKeyPair().getPublic();
		} catch (CryptoException e) {
			errors.put("publicKey", e.getMessage() == null ? e.toString() : e.getMessage());
		}
		licenseKeyStatus = new LicenseKeyStatus();
		// The version comes from the Implementation-Version of the package's jar manifest and is
		// null when that is not set, hence the replacement below.
		serverVersion = BUServer.class.getPackage().getImplementationVersion();
		if (serverVersion == null) {
			serverVersion = "";
		}
		productCode = BUServer.getProductCode();
	}

	public Map getErrors() {
		return errors;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public LicenseKeyStatus getLicenseKeyStatus() {
		return licenseKeyStatus;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public long getProductCode() {
		return productCode;
	}

	public String toString() {
		return "MAC address: " + macAddress + "\nServer version: " + serverVersion + "\nProduct code: " + productCode
				+ "\nLicence: " + licenseKeyStatus + "\nErrors: " + errors;
	}
}
