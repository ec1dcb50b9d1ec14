/*
 * R1Servlet calls recycle after every request, even a failed one, and only logs its failures.
 */
package com.dalralin.backup.server.web;

/**
 * A page or screen whose instance is reused: recycle() clears what it kept from the last request.
 */
public interface Recyclable {
	void recycle() throws Exception;
}
