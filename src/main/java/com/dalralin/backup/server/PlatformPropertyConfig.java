/*
 * Settings category with no options: applyProperties reads none of the given properties and adds
 * nothing to the error table, so applying it changes no setting and reports no error.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Settings category of the platform this server runs on, registered by PropertyConfigurator. Its option names are
 * hidden, so it declares no options of its own.
 */
public class PlatformPropertyConfig extends PropertyConfig {
	@Override
	public void applyProperties(Properties properties, Hashtable errorHashtable) {
	}

	/** The category is registered under a hidden name, which is empty. */
	@Override
	public String getCategory() {
		return "";
	}
}
