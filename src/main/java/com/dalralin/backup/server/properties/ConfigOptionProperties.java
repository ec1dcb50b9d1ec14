package com.dalralin.backup.server.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigOptionProperties extends Properties {
  private static Logger logger = Logger.getLogger(ConfigOptionProperties.class.getName());
  private static final long serialVersionUID = 1l;
  private final static String[] strings = new String[]{decode("")
                                                       , decode("")
                                                       , decode("")
                                                       , decode("")
                                                       , decode("")
                                                       , decode("")
                                                       , decode("")};
  public final static String CONFIG_OPTION_PROPERTIES_FILE_NAME  = decode("");
  
  // single instance
  private static ConfigOptionProperties singleton;

  // strings are stored XOR-obfuscated with a repeating five-value key
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 93;
          break;
        case 1:
          key = 65;
          break;
        case 2:
          key = 35;
          break;
        case 3:
          key = 4;
          break;
        default:
          key = 18;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Returns an instance of the ConfigOptionProperties class
   */
  public synchronized static ConfigOptionProperties getInstance() {
    if (singleton == null) {
      singleton = new ConfigOptionProperties();
    }
    return singleton;
  }

  private File propertiesFile = null;

  private ConfigOptionProperties() {
    // get the location of the file that the properties will be stored in
    propertiesFile = new File(getConfigOptionPropertiesLocation());

    load();
  }

  public synchronized void load() {
    FileInputStream in = null;
    try {
      // if the properties file does not exist create an empty file
      propertiesFile.createNewFile();

      if (logger.isDebugEnabled()) {
        logger.debug(strings[6] + propertiesFile.getAbsolutePath());
      }

      in = new FileInputStream(propertiesFile);

      load(in);
    } catch (IOException ioe) {
      logger.error(strings[5], ioe);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          logger.error(strings[3], e);
        }
      }
    }
  }

  public synchronized void store() {

    FileOutputStream out = null;
    try {
      // if the properties file does not exist create an empty file
      propertiesFile.createNewFile();

      if (logger.isDebugEnabled()) {
        logger.debug(strings[4] + propertiesFile.getAbsolutePath());
      }

      out = new FileOutputStream(propertiesFile);

      store(out, strings[2]);
    } catch (IOException ioe) {
      logger.error(strings[1], ioe);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          logger.error(strings[3], e);
        }
      }
    }
  }

  /**
   * Sets the string value of the key in the properties object. Will also save
   * the properties file after this action. A null value is stored as an empty
   * string.
   * 
   * @param key
   * @param value
   */
  @Override
  public synchronized Object setProperty(final String key, String value) {
    if (value == null) {
      value = "";
    }
    Object o = super.setProperty(key, value);
    store();
    return o;
  }

  public synchronized Object removeProperty(final String key) {
    Object o = super.remove(key);
    store();
    return o;
  }

  public synchronized void removeAll() {
    super.clear();
    store();
  }

  /**
   * Returns the constructed location of the properties file
   */
  public static String getConfigOptionPropertiesLocation() {
    return System.getProperty(strings[0]) + "" + CONFIG_OPTION_PROPERTIES_FILE_NAME;
  }

  @Override
  public String getProperty(final String key, final String defaultValue) {
    String value = super.getProperty(key, defaultValue);

    if (value == null || value.trim().length() == 0) {
      value = defaultValue;
    }

    return value;
  }

  @Override
  public String getProperty(final String key) {
    String value = super.getProperty(key);

    if (value == null || value.trim().length() == 0) {
      value = null;
    }

    return value;
  }
}
