package com.dalralin.util.key;

/** The type of the server's licence checker. */
public interface LicenseChecker {
}
