/*
 * Carries one request of the web UI from R1Servlet to a screen and back. The screen reads the user
 * and parameters, adds errors and template values, and sets the flags that tell R1Servlet whether
 * and how to render. The template values live in one map that backs the Velocity context, so a
 * value put through either one is seen by the other. Render starts true and cacheable starts true,
 * while streamed and displayError start false. A screen that sets nothing therefore gets a
 * rendered page without no-cache headers.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.om.User;
import com.dalralin.util.web.Request;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/**
 * One request of a signed-in user to a page of the web UI: its parameters, the errors found
 * in them, and the template context of the answer.
 */
public class WebRequest extends Request {
	public static final String TRANS_ID_PARAM_NAME = "transId";

	private final User user;
	private final Parameters parameters;
	private final String sessionTransId;
	private final Errortable errors = new Errortable();
	private final Map templateParams = new HashMap();
	private final Context context = new VelocityContext(templateParams);
	private final HttpServletResponse response;
	private boolean proceed = true;
	private boolean renderView = true;
	private boolean streamed;
	private boolean cacheable = true;
	private boolean displayError;
	private boolean render = true;
	private String responsePage;
	private String responseTemplate;
	private Object responseDocument;

	public WebRequest(User user, Parameters parameters, String sessionTransId) {
		// A request built without a response returns null from getResponse.
		this(user, parameters, sessionTransId, null);
	}

	public WebRequest(User user, Parameters parameters, String sessionTransId, HttpServletResponse response) {
		this.user = user;
		this.parameters = parameters;
		this.sessionTransId = sessionTransId;
		this.response = response;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/** Whether the request goes on to the next step; false stops it on its errors. */
	public void setProceed(boolean proceed) {
		this.proceed = proceed;
	}

	/** Whether the answer is rendered from the screen's template. */
	public void setRenderView(boolean renderView) {
		this.renderView = renderView;
	}

	/** Whether the screen writes the answer to the response itself. */
	public void setStreamed(boolean streamed) {
		this.streamed = streamed;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	public User getUser() {
		return user;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public Errortable getErrors() {
		return errors;
	}

	public Context getContext() {
		return context;
	}

	/** The values of the answer's template: the same as those of the template context. */
	public Map getTemplateParams() {
		return templateParams;
	}

	/** Whether the request carries the transaction id issued to its session. */
	public boolean hasValidTransId() {
		// False when the session has no id, or when the parameter is absent or differs. Example:
		// session id "k3" and parameter "k3" give true, while a missing parameter gives false.
		return sessionTransId != null && sessionTransId.equals(parameters.getString(TRANS_ID_PARAM_NAME));
	}

	/** Whether the answer shows the input errors of the request. */
	public void setDisplayError(boolean displayError) {
		this.displayError = displayError;
	}

	/** Whether an answer page is rendered at all; false when the page wrote the response itself. */
	public void setRender(boolean render) {
		this.render = render;
	}

	/** The page to answer with. */
	public void setResponsePage(String responsePage) {
		this.responsePage = responsePage;
	}

	/**
	 * R1Servlet prefers this template over the response page when both are set.
	 */
	public void setResponseTemplate(String responseTemplate) {
		this.responseTemplate = responseTemplate;
	}

	public void setResponseDocument(Object responseDocument) {
		this.responseDocument = responseDocument;
	}

	public boolean isRender() {
		// Both switches must stay true, so either setter alone turns rendering off.
		return render && renderView;
	}

	public boolean isStreamed() {
		return streamed;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	/**
	 * R1Servlet also exposes the errors while this is false, as soon as any error was added.
	 */
	public boolean isDisplayError() {
		return displayError;
	}

	public String getResponsePage() {
		return responsePage;
	}

	public String getResponseTemplate() {
		return responseTemplate;
	}
}
