package com.dalralin.util;

import java.io.File;

/**
 * Where the server's SSL key store lives: the file "keystore" in the directory the server runs in.
 */
public class KeyStores
{
	private KeyStores()
	{
	}

	/**
	 * The relative name is resolved against the process's working directory each time the path is
	 * asked for.
	 */
	public static String getKeyStorePath()
	{
		return new File("keystore").getAbsolutePath();
	}
}
