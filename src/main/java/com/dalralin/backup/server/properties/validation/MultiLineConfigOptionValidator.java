/*
 * Normalises line ends only on the way to storage; stored values are shown unchanged.
 */
package com.dalralin.backup.server.properties.validation;

/**
 * A value of several lines, such as a PEM key or certificate: line ends are stored as "\n".
 */
public class MultiLineConfigOptionValidator extends ConfigOptionValidator {
	private static final long serialVersionUID = 1L;

	@Override
	public String displayValueToStoredValue(String value) {
		// CRLF is replaced first, so "a\r\nb\rc" becomes "a\nb\nc"; in the other order each CRLF
		// would turn into two line ends.
		return value == null ? null : value.replace("\r\n", "\n").replace('\r', '\n');
	}
}
