/*
 * Turns certificate text into an X509Certificate by trimming it and handing its bytes to the
 * platform's X.509 CertificateFactory. Null or blank text is refused before the factory is
 * reached, with the same CertificateException that a bad certificate gives.
 */
package com.dalralin.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads X.509 certificates.
 */
public class CertificateUtil
{
	private CertificateUtil()
	{
	}

	/** Parses a PEM (or DER) X.509 certificate; throws when the text is not one. */
	public static X509Certificate parseX509Certificate(String text) throws CertificateException
	{
		if (text == null || text.trim().length() == 0)
		{
			throw new CertificateException("No certificate");
		}
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(text.trim().getBytes()));
	}
}
