/*
 * Answers each question by asking BUServer on every call, so nothing is cached here and the answer
 * follows whatever edition BUServer reports at that moment.
 */
package com.dalralin.util;

import com.dalralin.backup.server.BUServer;

/**
 * Which licence key editions this build accepts: the standard edition needs a primary-edition key,
 * the advanced edition a secondary-edition key.
 */
public class EditionPolicy
{
	private EditionPolicy()
	{
	}

	public static boolean requiresPrimaryEdition()
	{
		return BUServer.isStandardEdition();
	}

	public static boolean requiresSecondaryEdition()
	{
		return BUServer.isAdvancedEdition();
	}
}
