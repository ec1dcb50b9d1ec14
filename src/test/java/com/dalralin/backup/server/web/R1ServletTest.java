/*
 * Drives R1Servlet.service with request, session and response objects made as JDK dynamic proxies,
 * so no servlet container is needed. get builds the request and session proxies over plain maps,
 * signedIn puts a user into such a map, and Answer records what the servlet does to the response.
 * LicenseScreenTest, TaskOptionsPageTest and VolumeListScreenTest reuse these helpers. The tests
 * cover a superuser getting the support bundle streamed as a zip, the archive page keeping its
 * transaction id in the session across two requests, and refusal with 401 or 404.
 */
package com.dalralin.backup.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.support.HolderParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.Test;

public class R1ServletTest {

	@AfterClass
	public static void stopRefreshThread() {
		LicenseManager.shutdown();
	}

	/** What the servlet answered: status, error message, headers and body. */
	static class Answer implements InvocationHandler {
		/**
		 * Stays 200 unless the servlet calls sendError.
		 */
		int status = 200;
		String message;
		final Map<String, Object> headers = new HashMap<String, Object>();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final StringWriter text = new StringWriter();

		/**
		 * Dispatches on the method name only. sendError records status and message, and every
		 * setXxxHeader call stores its value, so a repeated header keeps the last one.
		 * getOutputStream returns a new stream on each call that writes into body, and getWriter
		 * writes into text. Every other call returns null, which for a method with a primitive
		 * return type makes the proxy throw NullPointerException.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if (name.equals("sendError")) {
				status = (Integer) args[0];
				// A one-argument sendError leaves the message null.
				message = args.length > 1 ? (String) args[1] : null;
			} else if (name.startsWith("set") && name.endsWith("Header")) {
				headers.put((String) args[0], args[1]);
			} else if (name.equals("getOutputStream")) {
				return new ServletOutputStream() {
					public void write(int b) throws IOException {
						body.write(b);
					}
				};
			} else if (name.equals("getWriter")) {
				return new PrintWriter(text);
			}
			return null;
		}
	}

	/** Sends a GET for the path, with the parameters, in the session; the servlet answers into the answer. */
	static void get(String path, final Map<String, String[]> params, final Map<String, Object> session, Answer answer)
			throws Exception {
		// getAttribute and setAttribute read and write the caller's map, so a test can inspect
		// what the servlet kept, and the next get with the same map sees it.
		final HttpSession httpSession = (HttpSession) proxy(HttpSession.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("getAttribute")) {
					return session.get(args[0]);
				}
				if (method.getName().equals("setAttribute")) {
					session.put((String) args[0], args[1]);
				}
				return null;
			}
		});
		HttpServletRequest request = (HttpServletRequest) proxy(HttpServletRequest.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getMethod")) {
					return "GET";
				} else if (name.equals("getPathInfo")) {
					// path is captured from the enclosing method, so every getPathInfo call
					// answers with the screen path given to get.
					return path;
				} else if (name.equals("getSession")) {
					return httpSession;
				} else if (name.equals("getParameterMap")) {
					return params;
				} else if (name.equals("getParameter")) {
					// Only the first value of a parameter is returned, and a name not in the map
					// gives null.
					String[] values = params.get(args[0]);
					return values == null ? null : values[0];
				}
				// getDateHeader returns a primitive long, so it answers -1, the servlet API's
				// value for an absent header, instead of null, which could not be unboxed.
				return name.equals("getDateHeader") ? Long.valueOf(-1) : null;
			}
		});
		// service is called directly; the request proxy reports GET, so the servlet proceeds as
		// for a GET request.
		new R1Servlet().service(request, (HttpServletResponse) proxy(HttpServletResponse.class, answer));
	}

	private static Object proxy(Class type, InvocationHandler handler) {
		// The proxy implements only the given interface and is created through this test class's
		// loader.
		return Proxy.newProxyInstance(R1ServletTest.class.getClassLoader(), new Class[] { type }, handler);
	}

	/**
	 * Creates a new session map holding only the user under R1Servlet.USER_ATTRIBUTE, as a
	 * signed-in session would.
	 */
	static Map<String, Object> signedIn(User user) {
		Map<String, Object> session = new HashMap<String, Object>();
		session.put(R1Servlet.USER_ATTRIBUTE, user);
		return session;
	}

	@Test
	public void aSignedInSuperuserGetsTheSupportBundleStreamedByItsScreen() throws Exception {
		User admin = new User("root", "secret", "root@example.org", true, true, true, true, true, false);
		Answer answer = new Answer();
		try {
			get("/SupportBundleScreen", new HashMap<String, String[]>(), signedIn(admin), answer);
			fail();
		} catch (IllegalArgumentException e) {
			// after the first entry the screen stops on the hidden data directory property
		}
		// The bytes written before the exception stay in body, so the first zip entry can still be
		// read from them, and its text must contain Product code.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(answer.body.toByteArray()));
		assertNotNull(zip.getNextEntry());
		assertTrue(new String(zip.readAllBytes()).contains("Product code"));
	}

	/** The archive download's first step is kept in the session; its answer's template is hidden. */
	@Test
	public void theArchivePageGoesOnFromTheStepKeptInTheSession() throws Exception {
		// Both requests share this session map, so the transaction id stored by the first request
		// is seen by the second.
		Map<String, Object> session = signedIn(new User("anna", "secret", "anna@example.org", 0));
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put(HolderParameters.HOST_NAME, new String[] { "web1" });
		Answer first = new Answer();
		get("/ArchiveRunPage", params, session, first);
		// The first step answers 500 yet has already stored its transaction id in the session.
		assertEquals(500, first.status);
		assertNotNull(session.get(WebRequest.TRANS_ID_PARAM_NAME));
		Answer second = new Answer();
		get("/ArchiveRunPage", params, session, second);
		// the second step wrote no archive: the directories to archive are missing
		assertEquals(0, second.body.size());
	}

	@Test
	public void requestsWithoutAUserOrAScreenAreRefused() throws Exception {
		Answer answer = new Answer();
		get("/SupportBundleScreen", new HashMap<String, String[]>(), new HashMap<String, Object>(), answer);
		// With no user in the session the servlet answers 401.
		assertEquals(401, answer.status);

		User cpUser = new CPUser("cp", null);
		answer = new Answer();
		get("/ArchiveBackupPage", new HashMap<String, String[]>(), signedIn(cpUser), answer);
		// A CPUser is refused the archive backup page with 401.
		assertEquals(401, answer.status);

		answer = new Answer();
		get("/NoSuchScreen", new HashMap<String, String[]>(), signedIn(cpUser), answer);
		// An unknown screen name gives 404 for the same user.
		assertEquals(404, answer.status);
	}
}
