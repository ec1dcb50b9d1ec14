/*
 * Sums the intervals between start and stop; started is -1 while stopped, so a stop without a
 * start adds nothing. For example, runs from 1000 to 1250 and from 2000 to 2100 give 350.
 */
package com.dalralin.util;

/**
 * Adds up the milliseconds between each start and stop.
 */
public class StopWatch
{
	private long elapsed;

	private long started = -1L;

	public void start()
	{
		started = System.currentTimeMillis();
	}

	public void stop()
	{
		if (started >= 0L)
		{
			elapsed += System.currentTimeMillis() - started;
			started = -1L;
		}
	}

	/** Milliseconds counted so far. */
	public long getElapsed()
	{
		return elapsed;
	}
}
