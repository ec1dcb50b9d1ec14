package com.dalralin.util.web;

/**
 * A request handed to a Screen; the server's WebRequest is the one it uses.
 */
public abstract class Request {
}
