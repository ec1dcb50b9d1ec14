package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.backup.server.web.screens.ScreenCounters.ScreenCounter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class PropertyConfig   {
	private Logger logger = Logger.getLogger(PropertyConfig.class.getName());

	
	protected HashMap configOptions = null;
	// Shared counter; while it is non-zero, ScreenCounter.count is bumped as well
	public static int flowCounter;
	/** The setting that holds the default refresh interval (ms) of the task history screen; its name is hidden. */
	public static final String AUTO_REFRESH_INTERVAL = decode("");
	private static final String[] STRINGS;

	static{
		String[] encoded = {"", "", "", "", "", "", "", "", ""};
		STRINGS = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++){
			STRINGS[i] = decode(encoded[i]);
		}
	}

	protected PropertyConfig(){
		configOptions = new HashMap();
	}	

	public static boolean isPropertySet(String name){
		return System.getProperties().containsKey(name);
	}

    public static long getLongProperty(String name)
    {
    	return Long.getLong(name, -1);
    }

    /**
     * 
     * @param name
     * @return The integer value set in the VM, or -1 if it isn't set
     */
    public static int getIntegerProperty(String name){
    	return Integer.getInteger(name, -1);
    }
    
    public static boolean getBooleanProperty(String name){			
    	return Boolean.getBoolean(name);	
    }
    
    /**
     * 
     * @param name
     * @param def
     * @return the value set in the VM, or def if no value was set
     */
    public static boolean getBooleanProperty(String name, boolean def){
    	boolean retval = def;

    	if(System.getProperties().containsKey(name)){
    		return Boolean.getBoolean(name);
    	}    	
    	
    	return retval;
    }
    
    public static String getStringProperty(String name)
    {
    	return System.getProperty(name,null);
    }

    protected final void initConfigOption(String name, String description, String __value, int configOptionType, long __min, long __max){
    	int counter = flowCounter;
    	ConfigOption opt = null;
		try {
			if(ConfigOptionProperties.getInstance().containsKey(name)){
				opt = new ConfigOption(name, ConfigOptionProperties.getInstance().getProperty(name, null));
				opt.setDescription(description);
				opt.setCategory(getCategory());
				opt.setMin(__min);
				opt.setMax(__max);
				opt.setConfigOptionType(configOptionType);			
				if(!opt.isValidValue(opt.getValue())){
					opt.setValue(__value);					
				}
				opt.setDefaultValue(__value);
			}else{
				opt = new ConfigOption(name,__value, description, getCategory(), __min, __max);
				opt.setConfigOptionType(configOptionType);
				opt.setDefaultValue(__value);
			}
			
			
			opt.save();
			
			if(logger.isDebugEnabled()){
				logger.debug(STRINGS[7] + opt);					 			
			}
	
		} catch (Exception e) {
			
			logger.error(STRINGS[6] + name + "", e);

			// In these server modes, when the cluster property is unset, keep the value as a system property instead
			if((BUServer.isClusterNode() || BUServer.isWorkerServer()) && ClusterProperties.getInstance().getProperty(STRINGS[8]) == null){
				System.setProperty(name, __value);
			}			
		}
		if(opt != null)
			configOptions.put(opt.getName(),opt);
		if(counter != 0)
			ScreenCounter.count++;
    }

    /**
     * 
     * @param name
     * @param __value
     * @param errorHashtable receives an error message keyed by name when the value is rejected
     * @return Wether or not the original value has changed 
     */
	public final boolean updateConfigOption(String name, String __value, Hashtable errorHashtable){
		int counter = flowCounter;
		boolean opChange = false;

		try{
			ConfigOption o = (ConfigOption) configOptions.get(name);
			
			if(o == null){				
				throw Peer.getOMNFE();				
			}

			if(o.isBooleanType()){
				// A boolean option may arrive without any value; a fallback value is used then.
				if(__value == null)
					__value = STRINGS[5];
			}
			String oldVal = o.getValue();
			if(o.isValidDisplayValue(__value)){
				o.setDisplayValue(__value);
				o.save();
				
				if(logger.isDebugEnabled()){
					logger.debug(STRINGS[0] + o);					 
				}
				
				if(oldVal != null){
					opChange = oldVal != null ? !oldVal.equals(o.getValue()) : true;
				}else{
					if(o.getValue() != null){
						opChange = !o.getValue().equals(oldVal);
					}
				}
			}
			else{
				errorHashtable.put(name, STRINGS[4] + o.getDescription() + STRINGS[3] + o.getErrorMessage());
			}
		}catch(OMNotFoundException e){
			logger.error(STRINGS[2] + name + "", e);
			errorHashtable.put(name, STRINGS[1]);
		}
		if(ScreenCounter.count != 0)
			flowCounter = counter + 1;
		return opChange;
	}	
	
	public abstract void applyProperties(Properties properties, Hashtable errorHashtable);

	public abstract String getCategory();
	public Collection getConfigOptions(){
		ArrayList list = new ArrayList();
		list.addAll(configOptions.values());
		Collections.sort(list);
		return list;
	}
	public ConfigOption getConfigOption(String name){
		return (ConfigOption) configOptions.get(name);
	}
	public void initProperties(){
		configOptions.clear();
	}

	/**
	 * Reverses the XOR encoding of the string table.
	 */
	private static String decode(String encoded){
		char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int key;
			switch(i % 5){
			case 0:
				key = 46;
				break;
			case 1:
				key = 56;
				break;
			case 2:
				key = 11;
				break;
			case 3:
				key = 62;
				break;
			default:
				key = 50;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
