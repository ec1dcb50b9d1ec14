/*
 * Holds one PropertyConfig per category, chosen once at class load from the server mode that
 * BUServer reports, and routes category-based lookups and updates to it. Callers list categories
 * and options, push new values through applyProperties, and reset the registered configs through
 * initProperties, which invokes a method by name on each config via reflection. An unknown
 * category or option shows up either as an OMNotFoundException or as an entry in the caller's
 * results table.
 */
package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ExtendedServerPropertyConfig;
import com.dalralin.backup.server.PlatformPropertyConfig;
import com.dalralin.backup.server.ServerPropertyConfig;
import com.dalralin.backup.server.cluster.client.ClusterAuthPropertyConfig;
import com.dalralin.backup.server.cron.CronPropertyConfig;
import com.dalralin.backup.server.filelayer.FileLayerPropertyConfig;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.web.WebConnectionPropertyConfig;
import com.dalralin.backup.server.web.WebOptionsPropertyConfig;
import com.dalralin.backup.server.web.WebPropertyConfig;
import com.dalralin.backup.server.web.WebServicePropertyConfig;
import com.dalralin.backup.server.web.WebSettingsPropertyConfig;
import com.dalralin.backup.server.web.WebTuningPropertyConfig;
import com.dalralin.util.SystemEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertyConfigurator {
	private static Logger logger = Logger.getLogger(PropertyConfigurator.class.getName());	
	
	/**
	 * Maps each category key to its PropertyConfig. It is filled only in the static block and only
	 * read afterwards, so the set of categories is fixed once the class is loaded.
	 */
	private static final Hashtable propertyConfigHashtable;
	private static final String[] STRINGS;

	static{
		String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
		STRINGS = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++){
			STRINGS[i] = decode(encoded[i]);
		}

		propertyConfigHashtable = new Hashtable();
					
		// Web-related configs are registered on standalone, control and cluster-node servers; a
		// worker server gets none of them.
		if(BUServer.isStandaloneServer() || BUServer.isControlServer() || BUServer.isClusterNode()){
			propertyConfigHashtable.put(decode(""), new WebPropertyConfig());
			propertyConfigHashtable.put(decode(""), new WebOptionsPropertyConfig());
			propertyConfigHashtable.put(decode(""), new WebSettingsPropertyConfig());
			propertyConfigHashtable.put(decode(""), new WebTuningPropertyConfig());
			propertyConfigHashtable.put(decode(""), new WebConnectionPropertyConfig());
		}

		if(BUServer.isStandaloneServer() || BUServer.isControlServer() || BUServer.isWorkerServer()){

			// Standalone and worker servers get the cron config, but a control server does not.
			if(!BUServer.isControlServer()){
				propertyConfigHashtable.put(decode(""), new CronPropertyConfig());
			}

			if(BUServer.isStandaloneServer() || BUServer.isControlServer()){
				propertyConfigHashtable.put(decode(""), new FileLayerPropertyConfig());
				
				propertyConfigHashtable.put(decode(""), new WebServicePropertyConfig());
			}
								
			propertyConfigHashtable.put(decode(""), new ServerPropertyConfig()); 
			
			if(BUServer.isControlServer()){
				propertyConfigHashtable.put(decode(""), new ClusterAuthPropertyConfig());
			}
		}

		// Registered whatever the server mode is.
		propertyConfigHashtable.put(decode(""), new ExtendedServerPropertyConfig());
		if(SystemEnvironment.isSupportedPlatform()){
			propertyConfigHashtable.put(decode(""), new PlatformPropertyConfig());
		}
	}
		
	public static Object[] getAvailableCategories(){
		Object objs[] = propertyConfigHashtable.keySet().toArray();
		// Sorting gives callers the same category order every time, whatever order the hashtable
		// keys come out in.
		Arrays.sort(objs);
		return objs;
	}
	public static PropertyConfig getPropertyConfig(String category){
		return (PropertyConfig) propertyConfigHashtable.get(category);
	}
	public static Collection getConfigOptions(String category){
		if(category != null && propertyConfigHashtable.containsKey(category))
			return ((PropertyConfig)propertyConfigHashtable.get(category)).getConfigOptions();
		return new ArrayList();	
	}
	/**
	 * Throws instead of returning null, whether the category is null or unknown or the category
	 * has no option with that name.
	 */
	public static ConfigOption getConfigOption(String category, String name) throws OMNotFoundException{
		ConfigOption o = null;
		if(category != null && propertyConfigHashtable.containsKey(category))
			o = ((PropertyConfig)propertyConfigHashtable.get(category)).getConfigOption(name);
		if(o == null){			
			throw Peer.getOMNFE();
		}
		return o;
	}
	public static void applyProperties(String category, Properties props, Hashtable resultsHashtable){
		if(category != null && propertyConfigHashtable.containsKey(category)){
			((PropertyConfig)propertyConfigHashtable.get(category)).applyProperties(props, resultsHashtable);
			// For a known category, the method returns here only while PropertyConfig.flowCounter
			// is zero; otherwise a message naming the category is added to the results table under
			// a fixed key.
			if(PropertyConfig.flowCounter == 0)
				return;
		}
		resultsHashtable.put(STRINGS[0], "" + category + STRINGS[1]);		
	}
	public static void initProperties(){
        // When this system property is set, all stored option values are removed and a warning is
        // logged before every config is re-initialised.
        if(System.getProperties().containsKey(STRINGS[4])){
        	ConfigOptionProperties.getInstance().removeAll();	
        	logger.warn(STRINGS[2]);
        }	
		// Null params and types select the no-argument method named by this string-table entry.
		callMethodOnAll(STRINGS[3], null, null);
	}
	private static void callMethodOnAll(String MethodName, Object[] params, Class[] types){
		// flowCounter is read once before the loop; if it was non-zero then, only the first
		// category enumerated is processed.
		int counter = PropertyConfig.flowCounter;
		for(Enumeration keys = propertyConfigHashtable.keys(); keys.hasMoreElements();){				
			callMethodOnCategory((String) keys.nextElement(),MethodName, params, types);
			if(counter != 0){
				break;				
			}
		}
	}

	private static void callMethodOnCategory(String category, String methodName, Object[] params, Class[] types){		
		Method method = null;		
		PropertyConfig imp = (PropertyConfig) propertyConfigHashtable.get(category);
		if(logger.isDebugEnabled()){
			logger.debug(STRINGS[11] + methodName + STRINGS[9] + category + STRINGS[10]);			
		}
		if(imp != null){
			try{		
				// getDeclaredMethod finds only methods declared on the concrete class itself, not
				// inherited ones. Any lookup or invocation failure is caught and logged only when
				// debug logging is on, so one failing config does not stop the loop.
				method = imp.getClass().getDeclaredMethod(methodName, types);	
				method.invoke(imp, params);   
			}catch(Exception e){
				if(logger.isDebugEnabled()){
					logger.error(STRINGS[8] + methodName + STRINGS[7] + imp.getClass().getName(),e);	
				}
			}
		}else{
			// An unregistered category is skipped, with a log entry only under the same debug
			// condition.
			if(logger.isDebugEnabled()){
				logger.error(STRINGS[6] + category + STRINGS[5]);
			}
		}	        	        	
	}

	/**
	 * Reverses the XOR encoding of the string table; single-character
	 * entries carry an extra mask on their only character.
	 */
	private static String decode(String encoded){
		char[] chars = encoded.toCharArray();
		// A one-character string gets an extra 0x30 mask before the position key is applied;
		// longer strings get only the position keys.
		if(chars.length == 1){
			chars[0] ^= 0x30;
		}
		for(int i = 0; i < chars.length; i++){
			int key;
			// The key repeats every five characters, e.g. index 7 gives 7 % 5 = 2, so key 95 is
			// used.
			switch(i % 5){
			case 0:
				key = 14;
				break;
			case 1:
				key = 121;
				break;
			case 2:
				key = 95;
				break;
			case 3:
				key = 121;
				break;
			default:
				key = 48;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
