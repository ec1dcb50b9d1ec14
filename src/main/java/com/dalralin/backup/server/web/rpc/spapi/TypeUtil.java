/*
 * Boxes each int into an Integer in a new Object array of equal length; an empty array gives an
 * empty one.
 */
package com.dalralin.backup.server.web.rpc.spapi;

/**
 * Turns Java arrays into the arrays XML-RPC sends.
 */
public class TypeUtil {
	private TypeUtil() {
	}

	public static Object[] toObjectArray(int[] values) {
		Object[] result = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = Integer.valueOf(values[i]);
		}
		return result;
	}
}
