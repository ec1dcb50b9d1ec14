package org.mortbay.Rb.Rb;

import org.mortbay.http.handler.NotFoundHandler;

/**
 * Stand-in for a renamed embedded web server class: the last handler of a context, answering 404.
 * Hands on to Jetty 5.1 org.mortbay.http.handler.NotFoundHandler.
 */
public class Ri extends NotFoundHandler {
}
