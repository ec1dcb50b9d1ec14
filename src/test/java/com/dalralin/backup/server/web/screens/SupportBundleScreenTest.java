/*
 * Runs SupportBundleScreen against a response proxy that keeps only the written body, then reads
 * that body back as a zip. A superuser's request writes the about entry, and the screen then stops
 * with an IllegalArgumentException, so exactly one complete entry is left in the body. Any other
 * user gets an error on the request and no bytes at all. LicenseManager is shut down after the
 * class.
 */
package com.dalralin.backup.server.web.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.web.util.Parameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.Test;

public class SupportBundleScreenTest {

	@AfterClass
	public static void stopRefreshThread() {
		LicenseManager.shutdown();
	}

	/** A response that keeps what is written to it. */
	private static HttpServletResponse response(final ByteArrayOutputStream body) {
		// Only the single-byte write is supplied. The output stream's array writes go through it,
		// so every byte the screen writes ends up in body.
		final ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) throws IOException {
				body.write(b);
			}
		};
		// Every method but getOutputStream returns null, so headers and status set by the screen
		// are dropped and only the body is kept.
		return (HttpServletResponse) Proxy.newProxyInstance(SupportBundleScreenTest.class.getClassLoader(),
				new Class[] { HttpServletResponse.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getOutputStream") ? out : null;
					}
				});
	}

	@Test
	public void aSuperuserGetsTheAboutEntryBeforeTheHiddenDataDirectoryStopsTheBundle() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// An enabled superuser with every right, so the screen goes on to write the bundle.
		User admin = new User("root", "secret", "root@example.org", true, true, true, true, true, false);
		WebRequest request = new WebRequest(admin, new Parameters(), null, response(body));
		try {
			new SupportBundleScreen().handleRequest(request);
			fail();
		} catch (IllegalArgumentException e) {
			// System.getProperty("") for the data directory
		}
		// The body holds only what was written before the exception, and ZipInputStream still
		// reads the complete first entry from it.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body.toByteArray()));
		ZipEntry about = zip.getNextEntry();
		assertNotNull(about);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Reads until read reports the end of the entry; each chunk goes into text.
		for (int n; (n = zip.read(buf)) > 0;) {
			text.write(buf, 0, n);
		}
		assertTrue(text.toString().contains("Product code"));
		// No second entry: the bundle stopped right after the about entry.
		assertNull(zip.getNextEntry());
	}

	@Test
	public void otherUsersGetNoBundle() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Enabled but not a superuser, so the screen refuses to build the bundle.
		User user = new User("anna", "secret", "anna@example.org", true, false, false, false, true, false);
		WebRequest request = new WebRequest(user, new Parameters(), null, response(body));
		new SupportBundleScreen().handleRequest(request);
		// The refusal is an error on the request rather than an exception, and not one byte
		// reaches the body.
		assertFalse(request.getErrors().isEmpty());
		assertEquals(0, body.size());
	}
}
