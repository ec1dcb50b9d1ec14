/*
 * Static helpers that the model classes use to read and write single bits, or groups of bits, in
 * int flag fields.
 */
package com.dalralin.backup.server.om;

/**
 * Bit helpers for the flag columns of the object model.
 */
public class Util {

	/** True when every bit of the mask is set in the value. */
	public static boolean getBits(int value, int mask) {
		// With mask 6 and value 4 this gives false, since bit 2 is clear; a mask of 0 always gives
		// true.
		return (value & mask) == mask;
	}

	/** Sets or clears the bits of the mask in the value and returns the result. */
	public static int setBits(int value, boolean on, int mask) {
		// setBits(5, true, 2) gives 7, and setBits(7, false, 6) gives 1.
		return on ? (value | mask) : (value & ~mask);
	}
}
