/*
 * Builds each id from two SecureRandom longs, forcing the version nibble (bits 12 to 15 of the
 * high half) to 4 and the top two bits of the low half to binary 10.
 */
package com.dalralin.util.uuid;

import java.security.SecureRandom;

/**
 * Makes random (version 4) UUIDs.
 */
public class UUIDGenerator
{
	private final SecureRandom random = new SecureRandom();

	public UUID generateUUID()
	{
		long most = (random.nextLong() & ~0xF000L) | 0x4000L;
		long least = (random.nextLong() & ~(3L << 62)) | (2L << 62);
		return new UUID(most, least);
	}
}
