/*
 * Handles GET and POST alike. The last path segment picks a screen class from a fixed list. The
 * session's user is looked up, or signed in from request parameters, and a per-session transaction
 * id is made once and passed to the request. A new screen instance handles the WebRequest and is
 * recycled afterwards. Unless the screen turned rendering off or streamed its own answer, a
 * Velocity template is merged with the request's context into the response, and sign-in, screen
 * and render failures become HTTP error codes.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.backup.ArchiveBackupPage;
import com.dalralin.backup.server.web.backup.ArchiveRunPage;
import com.dalralin.backup.server.web.page.TaskOptionsPage;
import com.dalralin.backup.server.web.screens.BaseScreen;
import com.dalralin.backup.server.web.screens.LicenseScreen;
import com.dalralin.backup.server.web.screens.SupportBundleScreen;
import com.dalralin.backup.server.web.screens.VolumeListScreen;
import com.dalralin.backup.server.web.taskrun.TaskRunHistoryScreen;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.Screen;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.velocity.app.Velocity;

/**
 * The servlet of the web UI, registered by class name in WebServer's servlet context: it signs the
 * session's user in, hands each request to the screen that its path names and renders the answer.
 */
public class R1Servlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(R1Servlet.class.getName());

	static final String USER_ATTRIBUTE = User.class.getName();
	static final String USERNAME_PARAM_NAME = "username";
	static final String PASSWORD_PARAM_NAME = "password";

	/** The screens of the web UI; a request names one by the simple name of its class. */
	private static final Class[] screens = { ArchiveRunPage.class, ArchiveBackupPage.class, SupportBundleScreen.class,
			TaskRunHistoryScreen.class, TaskOptionsPage.class, VolumeListScreen.class, LicenseScreen.class };

	private static final SecureRandom random = new SecureRandom();

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// A request without path info falls back to the servlet path. Example: a path ending in
		// /TaskRunHistoryScreen selects TaskRunHistoryScreen.
		service(req, resp, screenClass(req.getPathInfo() != null ? req.getPathInfo() : req.getServletPath()));
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		doGet(req, resp);
	}

	private static Class screenClass(String path) {
		// A path with no slash is used whole, since lastIndexOf gives -1 and the substring starts
		// at 0. An unknown or empty name returns null.
		String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
		for (int i = 0; i < screens.length; i++) {
			if (screens[i].getSimpleName().equals(name)) {
				return screens[i];
			}
		}
		return null;
	}

	private void service(HttpServletRequest req, HttpServletResponse resp, Class screenClass) throws IOException {
		HttpSession session = req.getSession(true);
		User user;
		try {
			user = signIn(req, session);
		} catch (ServerException e) {
			log.error("Sign-in failed", e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}
		// Sign-in is checked before the screen lookup, so an unknown path without a user gets 401
		// rather than 404.
		if (user == null) {
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		if (screenClass == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String transId = (String) session.getAttribute(WebRequest.TRANS_ID_PARAM_NAME);
		if (transId == null) {
			// A 64-bit random number in base 36, at most 13 characters. It is stored on the
			// session, so every request of the session carries the same id for hasValidTransId.
			transId = new BigInteger(64, random).toString(36);
			session.setAttribute(WebRequest.TRANS_ID_PARAM_NAME, transId);
		}
		Parameters parameters = new Parameters();
		parameters.putAll(req.getParameterMap());
		WebRequest request = new WebRequest(user, parameters, transId, resp);
		request.getContext().put(WebRequest.TRANS_ID_PARAM_NAME, transId);

		Screen screen;
		try {
			// Each request gets its own screen, made through the class's no-argument constructor.
			// A screen class without an accessible one fails the request with an IOException.
			screen = (Screen) screenClass.newInstance();
		} catch (Exception e) {
			throw new IOException(e);
		}
		try {
			screen.handle(request);
		} catch (InvalidUserException e) {
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
			return;
		} catch (WebException e) {
			log.error("Request to " + screenClass.getSimpleName() + " failed", e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		} finally {
			// Runs after handle returns and also after both error answers, so the screen is
			// cleared on every path.
			recycle(screen);
		}
		// A screen that wrote the response itself, or turned rendering off, ends here so that no
		// template is written after its output.
		if (!request.isRender() || request.isStreamed()) {
			return;
		}
		// Errors are exposed to the template when the screen asked to display them, or whenever
		// any were added.
		if (request.isDisplayError() || !request.getErrors().isEmpty()) {
			request.getContext().put("errors", request.getErrors());
		}
		if (!request.isCacheable()) {
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Pragma", "no-cache");
			resp.setDateHeader("Expires", 0);
		}
		// Order of choice: an explicit template, then the response page, then the screen's own
		// name.
		String template = request.getResponseTemplate() != null ? request.getResponseTemplate() : request.getResponsePage();
		if (template == null) {
			template = screen instanceof BaseScreen ? ((BaseScreen) screen).getName() : screen.getPageName();
		}
		try {
			Velocity.getTemplate(template).merge(request.getContext(), resp.getWriter());
		} catch (Exception e) {
			log.error("Could not render " + screenClass.getSimpleName(), e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/** The session's user; a session without one signs in from the request's user name and password. */
	private static User signIn(HttpServletRequest req, HttpSession session) throws ServerException {
		User user = (User) session.getAttribute(USER_ATTRIBUTE);
		String username = req.getParameter(USERNAME_PARAM_NAME);
		// A signed-in session keeps its user even if new credentials are sent. A request with no
		// user name and no session user gets null, which becomes 401.
		if (user != null || username == null) {
			return user;
		}
		try {
			user = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(username);
		} catch (OMNotFoundException e) {
			// An unknown user name and a wrong password both give null, so either one gets the
			// same 401.
			return null;
		}
		if (!user.authorize(req.getParameter(PASSWORD_PARAM_NAME))) {
			return null;
		}
		// Only a successful sign-in is stored; later requests of the session skip the lookup.
		session.setAttribute(USER_ATTRIBUTE, user);
		return user;
	}

	private static void recycle(Screen screen) {
		// Screens that are not Recyclable are left as they are. A recycle failure is only logged,
		// so it cannot change an answer already decided.
		if (screen instanceof Recyclable) {
			try {
				((Recyclable) screen).recycle();
			} catch (Exception e) {
				log.warn("Could not recycle " + screen.getClass().getSimpleName(), e);
			}
		}
	}
}
