/*
 * Subclasses implement handle; the page name defaults to the fully qualified class name unless a
 * subclass overrides it.
 */
package com.dalralin.util.web;

/**
 * A page of the web interface: it handles a request under its page name.
 */
public abstract class Screen {
	public abstract void handle(Request request) throws WebException, InvalidUserException;

	/** The name the page is known by; by default its class name. */
	public String getPageName() {
		return getClass().getName();
	}
}
