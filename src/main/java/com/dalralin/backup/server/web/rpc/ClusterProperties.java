/*
 * Keeps one process-wide set of cluster settings mirrored in a properties file. The single
 * instance reads the file when it is first requested, and each change through setProperty or
 * removeProperty rewrites the whole file. The file path joins a system property value with a fixed
 * file name. getNodeID returns the stored node UUID, and creates and saves one when it is absent
 * or cannot be parsed.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.uuid.UUIDGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ClusterProperties extends Properties {
	private static Logger logger = Logger.getLogger(ClusterProperties.class.getName());
	private static final long serialVersionUID = 1L;
	private File propertiesFile;
	public static final String CLUSTER_PROPERTIES_FILE_NAME;
	public static final String CLUSTER_NODE_UUID_PROPERTY_NAME;
	public static final String RPC_CONTROL_SERVER_IP_PROPERTY_NAME;
	private static final String[] strings;
	
	private static ClusterProperties singleton;
	
	static {
		// XOR-decodes the obfuscated string constants
		String[] encoded = { "", "", "", "", "", "", "", "", "" };
		// Character m of each string is XORed with key[m % 5], so the key repeats every five
		// characters; character 7, for example, uses key[2], which is 28.
		int[] key = { 18, 60, 28, 126, 19 };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int m = 0; m < chars.length; m++) {
				chars[m] = (char) (chars[m] ^ key[m % 5]);
			}
			decoded[i] = new String(chars).intern();
		}
		CLUSTER_NODE_UUID_PROPERTY_NAME = decoded[0];
		CLUSTER_PROPERTIES_FILE_NAME = decoded[1];
		RPC_CONTROL_SERVER_IP_PROPERTY_NAME = decoded[2];
		// Entries 3 to 8 become strings[0] to strings[5]; strings[5] names the system property
		// read by getClusterPropertiesLocation.
		strings = new String[6];
		System.arraycopy(decoded, 3, strings, 0, 6);
	}
	
	/**
	 * Synchronized lazy creation gives one instance even when several threads call this first, and
	 * the file is read only at that point.
	 */
	public static synchronized ClusterProperties getInstance() {
		if(singleton == null) {
			singleton = new ClusterProperties();
		}
		return singleton;
	}
	
	private ClusterProperties() {
		this.propertiesFile =  new File(ClusterProperties.getClusterPropertiesLocation());
		load();
	}
	/**
	 * createNewFile does nothing when the file exists, so a missing file is created empty and read
	 * as zero entries. Properties.load adds or replaces keys and never drops keys already held in
	 * memory.
	 */
	public synchronized void load(){
		try {
			this.propertiesFile.createNewFile();			
			if(logger.isDebugEnabled()) {
				logger.debug(strings[3] + propertiesFile.getAbsolutePath());
			}
			FileInputStream in = new FileInputStream(this.propertiesFile);
			this.load(in);
		} catch (IOException e) {
			logger.error(strings[4], e);
		}
	}
	/**
	 * Opening a FileOutputStream truncates the file, so every entry is written afresh under the
	 * header strings[2].
	 */
	public synchronized void store() {
		try {
			this.propertiesFile.createNewFile();
			if(logger.isDebugEnabled()) {
				logger.debug(strings[1] + propertiesFile.getAbsolutePath());
			}
			FileOutputStream out = new FileOutputStream(this.propertiesFile);
			this.store(out, strings[2]);			
		} catch (IOException e) {
			logger.error(strings[0], e);
		}
	}
	
	@Override
	public synchronized Object setProperty(String k, String value) {
		Object r = super.setProperty(k, value);
		this.store();
		return r;
	}
	public synchronized Object removeProperty(String k) {
		Object r = super.remove(k);
		this.store();
		return r;
	}
	
	/**
	 * A missing value and one the UUID constructor rejects are handled alike: a fresh UUID is
	 * generated and saved through setProperty, so later calls return that same ID.
	 */
	public synchronized UUID getNodeID() {
		String t =  this.getProperty(ClusterProperties.CLUSTER_NODE_UUID_PROPERTY_NAME, null);
		UUID u = null;
		try {
			if(t != null) {
				u = new UUID(t);	
			}
			
		} catch (UUIDFormatException e) {
			u = null;
		}
		if(u == null) {
			UUIDGenerator gen = new UUIDGenerator();
			u = gen.generateUUID();
			this.setProperty(ClusterProperties.CLUSTER_NODE_UUID_PROPERTY_NAME, u.toString());
		}
		return u;
	}
	
	/**
	 * No separator is inserted between the two parts, and an unset system property contributes the
	 * text null.
	 */
	public static String getClusterPropertiesLocation() {
		return System.getProperty(strings[5]) + "" + ClusterProperties.CLUSTER_PROPERTIES_FILE_NAME;
	}
	
}
