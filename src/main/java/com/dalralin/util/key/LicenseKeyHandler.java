package com.dalralin.util.key;

/**
 * A part of the server that obtains and installs licence keys.
 */
public interface LicenseKeyHandler {
}
