package org.mortbay.Rb;

import org.mortbay.http.EOFException;

/**
 * Stand-in for a renamed embedded web server class: the exception thrown when the client goes away.
 * Hands on to Jetty 5.1 org.mortbay.http.EOFException.
 */
public class Rf extends EOFException {
}
