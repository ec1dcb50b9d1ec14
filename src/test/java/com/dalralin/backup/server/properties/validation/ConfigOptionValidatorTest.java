/*
 * Gets validators by type number from ConfigOptionValidator.getValidator and checks two of them:
 * type 10, the X.509 certificate validator, and type 7. The certificate is a fixed PEM text kept
 * as a constant, so that its Base64 body can be altered to make a malformed copy.
 */
package com.dalralin.backup.server.properties.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigOptionValidatorTest {
	private static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
			+ "MIIBNjCB3aADAgECAgghjvDk/CKatDAKBggqhkjOPQQDAjAPMQ0wCwYDVQQDEwR0\n"
			+ "ZXN0MCAXDTI2MTIxNTAxMDM0MloYDzIxMjYxMTIxMDEwMzQyWjAPMQ0wCwYDVQQD\n"
			+ "EwR0ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELd3BTEnpL3oDWdXWd0LF\n"
			+ "lZhyuAVjQVJclQv36cy0apP/XIxMvCeTOx3+x+XSdNAxGaD6wER5hNwsguGuLFVl\n"
			+ "qaMhMB8wHQYDVR0OBBYEFKt+YxTEybE0SNYAzCZGYAWlCvA7MAoGCCqGSM49BAMC\n"
			+ "A0gAMEUCIDGtTRlODHpCT8/NRrMFjIqol1B5CIwA46DsooeSlPIBAiEA/SAXHJ3V\n"
			+ "dclFrOHXjG8PcxXMFsFmbNI9AO5CJZTkmfo=\n"
			+ "-----END CERTIFICATE-----\n";

	@Test
	public void certificateAcceptedAndMalformedOneRefused() throws Exception {
		ConfigOptionValidator validator = ConfigOptionValidator.getValidator(10);
		assertTrue(validator instanceof X509CertificateConfigOptionValidator);
		// The display form with CRLF line ends is accepted as a valid certificate.
		assertTrue(validator.isValidDisplayValue(CERTIFICATE.replace("\n", "\r\n"), 0, 0));
		// Changing the start of the Base64 body makes the data unreadable as a certificate, so the
		// value is refused.
		assertFalse(validator.isValidValue(CERTIFICATE.replace("MIIB", "MIIC"), 0, 0));
		// Empty and null values are refused without throwing.
		assertFalse(validator.isValidValue("", 0, 0));
		assertFalse(validator.isValidValue(null, 0, 0));
		assertEquals(10, validator.getConfigOptionType());
	}

	@Test
	public void syslogFacilitiesLoadWithTheirHiddenNames() throws Exception {
		// Getting validator 7 runs that validator's class setup, so this call alone shows that the
		// setup completes.
		ConfigOptionValidator validator = ConfigOptionValidator.getValidator(7);
		assertEquals(7, validator.getConfigOptionType());
		assertEquals("", validator.getPossibleDisplayValues()[0]);
		assertFalse(validator.isValidValue("local0", 0, 0));
	}
}
