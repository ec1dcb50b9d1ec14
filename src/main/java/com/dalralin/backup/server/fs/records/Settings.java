/*
 * One mutable static int shared by every class that reads it.
 */
package com.dalralin.backup.server.fs.records;

/**
 * Flag read by the record decoders; it stays 0.
 */
public class Settings {
	public static int flag = 0;
}
