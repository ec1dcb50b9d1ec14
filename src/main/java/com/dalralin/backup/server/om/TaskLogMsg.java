/*
 * Holds one message of a task run, with its log4j level as an int and a timestamp, and picks the
 * levels that a report at a given threshold shows.
 */
package com.dalralin.backup.server.om;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.log4j.Level;

/** One log message of a task run, at a log4j level. */
public class TaskLogMsg implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Ascending by level value, so the array that getThresholdForLevel returns is ascending too.
	 */
	private static final int[] LEVELS = { Level.DEBUG_INT, Level.INFO_INT, Level.WARN_INT, Level.ERROR_INT,
			Level.FATAL_INT };

	private long taskRunID;
	private long taskLogMsgID;
	private int level;
	private Timestamp time;
	private String msg;

	public TaskLogMsg(long taskRunID, long taskLogMsgID, int level, Timestamp time, String msg) {
		this.taskRunID = taskRunID;
		this.taskLogMsgID = taskLogMsgID;
		this.level = level;
		this.time = time;
		this.msg = msg;
	}

	/** The levels at or above the given one: the messages a report at that level shows. */
	public static int[] getThresholdForLevel(int threshold) {
		// Counts first to size the array exactly, then fills it in a second pass. With the WARN
		// value as threshold the result holds WARN, ERROR and FATAL; a threshold above FATAL gives
		// an empty array.
		int count = 0;
		for (int level : LEVELS) {
			if (level >= threshold) {
				count++;
			}
		}
		int[] levels = new int[count];
		count = 0;
		for (int level : LEVELS) {
			if (level >= threshold) {
				levels[count++] = level;
			}
		}
		return levels;
	}

	public Level getLevel() {
		// log4j maps an int that is no known level to DEBUG.
		return Level.toLevel(level);
	}

	public String getMsg() {
		return msg;
	}
}
