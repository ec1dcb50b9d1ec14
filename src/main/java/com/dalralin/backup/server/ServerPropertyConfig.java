/*
 * Registers one configuration option under the SYSTEM_PROPERTY key, fills it from a Properties
 * object, and lets the same key be read as a JVM system property.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Properties;

/**
 *  Property configuration with a single option whose value can also be
 *  read as a system property.
 */
public class ServerPropertyConfig
  extends PropertyConfig
{
  private static final String strings;
  public static final String SYSTEM_PROPERTY;
  public static final String CATEGORY;
  
  static {
    strings = decode("");
    SYSTEM_PROPERTY = decode("");
    CATEGORY = decode("");
  }
  
  // XOR-decodes an embedded string with a repeating five-value key.
  private static String decode(String s)
  {
    // Same XOR scheme as the other decoders, with its own five-value key.
    char[] chars = s.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
      case 0:
        key = 18;
        break;
      case 1:
        key = 71;
        break;
      case 2:
        key = 37;
        break;
      case 3:
        key = 109;
        break;
      default:
        key = 58;
        break;
      }
      chars[index] ^= key;
    }
    return new String(chars).intern();
  }
  
  @Override
  public void initProperties()
  {
    // With extended options the option is registered with 16 and, if branchFlag is false,
    // processing stops there. If branchFlag is true it is registered a second time with 11, which
    // is also the only registration without extended options.
    if (BUServer.useExtendedOptions()) {
      initConfigOption(SYSTEM_PROPERTY, strings, "", 16, 0L, 0L);
      if (!BUServer.branchFlag) {
        return;
      }
    }
    initConfigOption(SYSTEM_PROPERTY, strings, "", 11, 0L, 0L);
  }
  
  @Override
  public void applyProperties(Properties properties, Hashtable hashtable)
  {
    // Passes null when the properties lack the key.
    updateConfigOption(SYSTEM_PROPERTY, properties.getProperty(SYSTEM_PROPERTY), hashtable);
  }
  
  @Override
  public String getCategory()
  {
    return CATEGORY;
  }
  
  public static String getSystemProperty()
  {
    // Returns null when the JVM property is not set.
    return System.getProperty(SYSTEM_PROPERTY);
  }
}
