package com.dalralin.backup.server.web;

import com.dalralin.backup.server.ServerSettings;
import com.dalralin.backup.server.properties.PropertyConfig;
import com.dalralin.backup.server.web.handler.ErrorHandler;
import com.dalralin.backup.server.web.screens.ScreenCounters.ScreenCounter;
import com.dalralin.util.web.ConfigurableExpiryHandler;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.VelocityLogger;

import java.io.File;
import java.security.SecureRandom;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.app.Velocity;
import org.mortbay.Rb.Rgb;
import org.mortbay.Rb.Rhb;
import org.mortbay.Rb.Rib;
import org.mortbay.Rb.Rmb;
import org.mortbay.Rb.Rz;
import org.mortbay.Rc.Ra.Re;
import org.mortbay.Rc.Ra.Rs;

public class WebServer
{
  private static Logger log = Logger.getLogger(WebServer.class.getName());
  public static final String displayName = xorToString(xorToChars(""));
  public static final String storeFileName = xorToString(xorToChars(""));
  public static final boolean alwaysTrue = true;
  public static final boolean alwaysFalse = false;
  public static final String blankValue = "";
  public static final String servletPath = xorToString(xorToChars(""));
  public static final String servletClassName = R1Servlet.class.getName();
  public static final String velocityLoggerClassName = VelocityLogger.class.getName();
  public static final Long maxRequestSize = Long.valueOf(52428800L);
  public static final String logFileName = xorToString(xorToChars(""));
  public static final String blankText = "";
  public static final String templatePath = xorToString(xorToChars(""));
  public static final String[] sslCipherSuites = { xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")) };
  private Rhb server;
  private Rib httpConnector;
  private Rs securityHandler;
  private Rz resourceHandler;
  private Rmb sslConnector;
  public static WebServer instance = null;

  public void initVelocity()
    throws Exception
  {
    Properties p = new Properties();
    p.setProperty(stringTable[5], stringTable[11]);
    p.setProperty(stringTable[4], velocityLoggerClassName);
    p.setProperty(stringTable[6], templatePath);
    p.setProperty(stringTable[1], "");
    p.setProperty(stringTable[7], logFileName);
    p.setProperty(stringTable[10], "");
    if (ServerSettings.isDebugMode()) {
      p.setProperty(stringTable[9], stringTable[3]);
      p.setProperty(stringTable[2], stringTable[8]);
      if (WebFlags.mode != 0) {
        p.setProperty(stringTable[9], stringTable[8]);
        p.setProperty(stringTable[2], stringTable[3]);
      }
    }
    else {
      p.setProperty(stringTable[9], stringTable[8]);
      p.setProperty(stringTable[2], stringTable[3]);
    }
    Velocity.init(p);
  }

  public void start() throws WebException {
    int mode = WebFlags.mode;
    boolean secureCookie = Boolean.getBoolean(stringTable[12]);
    try {
      initVelocity();
    } catch (Exception e) {
      throw new WebException(stringTable[49], e);
    }
    System.setProperty(stringTable[31], new Long(maxRequestSize.longValue()).toString());
    int httpPort = Integer.getInteger(stringTable[40], -1).intValue();
    int sslPort = Integer.getInteger(stringTable[20], -1).intValue();
    int minimumThreads = Integer.getInteger(stringTable[14], 10).intValue();
    int maximumThreads = Integer.getInteger(stringTable[13], 500).intValue();
    int securitySessionTimeoutSD = Integer.getInteger(stringTable[45], -1).intValue();

    secureCookie = Boolean.getBoolean(stringTable[12]);

    boolean enableSSL = Boolean.getBoolean(stringTable[18]);
    boolean enableHttp = Boolean.getBoolean(stringTable[52]);
    this.server = new Rhb();
    if (enableSSL) {
      this.sslConnector = new Rmb();
      this.sslConnector.Ra(sslPort);
      this.sslConnector.Rb(minimumThreads);
      this.sslConnector.Rc(maximumThreads);
      this.sslConnector.setKeyPassword(stringTable[41]);
      this.sslConnector.Ri(com.dalralin.util.KeyStores.getKeyStorePath());
      this.sslConnector.Rj(stringTable[53]);
      this.sslConnector.setPassword(stringTable[41]);
      this.sslConnector.Rb(stringTable[16]);
      this.sslConnector.Ra(sslCipherSuites);
      this.server.Ra(this.sslConnector);
      log.info(stringTable[48] + sslPort);
      if (mode != 0) {
        ScreenCounter.count++;
        log.info(stringTable[43]);
      }
    } else {
      log.info(stringTable[43]);
    }
    if ((enableHttp) || (!enableSSL)) {
      if (!enableHttp) {
        httpPort = Integer.getInteger(stringTable[40], 80).intValue();
        log.warn(stringTable[50] + httpPort);
      }
      this.httpConnector = new Rib();
      this.httpConnector.Ra(httpPort);
      this.httpConnector.Rb(minimumThreads);
      this.httpConnector.Rc(maximumThreads);
      this.httpConnector.Rb(stringTable[23]);
      this.server.Ra(this.httpConnector);
      log.info(stringTable[47] + httpPort);
      if (mode != 0) {
        log.info(stringTable[34]);
      }
    } else {
      log.info(stringTable[34]);
    }
    this.resourceHandler = new Rz();
    this.resourceHandler.Ra(System.getProperty(stringTable[24]) + File.separator + storeFileName);
    this.resourceHandler.Ra(PropertyConfig.getIntegerProperty(stringTable[0]));

    Rgb context = this.server.Rb(stringTable[25]);
    this.securityHandler = new Rs();
    this.securityHandler.Ra(new Re(new SecureRandom()));
    this.securityHandler.Ra(securitySessionTimeoutSD);
    this.securityHandler.Rb(secureCookie);
    context.Ra(this.securityHandler);
    this.securityHandler.Rc(alwaysTrue);
    this.securityHandler.Rb(servletPath, stringTable[37], servletClassName);
    context.Ra(new org.mortbay.Rb.Rb.Ri());
    context.Ra(stringTable[36], new ErrorHandler());
    context.Ra(this.resourceHandler);

    Rgb cachedContext = this.server.Rb(stringTable[30]);
    cachedContext.Rr(System.getProperty(stringTable[39]));
    cachedContext.Ra(new ConfigurableExpiryHandler(new String[] { stringTable[44], stringTable[29] }));

    org.mortbay.Rb.Rb.Rm noCacheHandler = new org.mortbay.Rb.Rb.Rm();
    noCacheHandler.Ra(alwaysFalse);

    cachedContext.Ra(noCacheHandler);
    cachedContext.Ra(new org.mortbay.Rb.Rb.Ri());
    cachedContext.Ra(stringTable[36], new ErrorHandler());
    cachedContext.Ra(this.resourceHandler);

    Rgb rootContext = new Rgb();
    rootContext.Rb("");
    org.mortbay.Rb.Rb.Re headerHandler = new org.mortbay.Rb.Rb.Re();
    headerHandler.Ra(stringTable[33], stringTable[35]);
    headerHandler.Ra(stringTable[27], stringTable[35]);
    headerHandler.Ra(stringTable[26], stringTable[22]);
    headerHandler.Ra(stringTable[51], stringTable[22]);
    headerHandler.Ra(stringTable[32], stringTable[42]);
    headerHandler.Ra(stringTable[37], stringTable[46]);
    headerHandler.Rb_4(stringTable[46]);
    headerHandler.Ra(alwaysTrue);
    rootContext.Ra(headerHandler);
    this.server.Ra(rootContext);
    System.setProperty(stringTable[54], stringTable[8]);
    try
    {
      this.server.Ra();
    } catch (Exception e) {
      log.error(stringTable[38], e);
      throw new WebException(stringTable[28], e);
    }
    instance = this;
  }

  public void stop() {
    if (this.server != null)
      try {
        this.server.Rb_3();
      } catch (Exception ignored) {
      }
  }

  protected void reloadHttpConnector()
    throws Exception
  {
    Rib tempHttpConnector = null;

    int httpPort = PropertyConfig.getIntegerProperty(stringTable[40]);
    boolean enableHttp = Boolean.getBoolean(stringTable[52]);
    boolean portChange = (this.httpConnector == null) || (httpPort != this.httpConnector.Rc_3());
    if ((portChange) && (enableHttp)) {
      log.warn(stringTable[55] + httpPort);
      tempHttpConnector = new Rib();
      tempHttpConnector.Rb(stringTable[23]);
      tempHttpConnector.Ra(httpPort);
      tempHttpConnector.Rb(PropertyConfig.getIntegerProperty(stringTable[14]));
      tempHttpConnector.Rc(PropertyConfig.getIntegerProperty(stringTable[13]));
      tempHttpConnector.Ra();
      this.server.Ra(tempHttpConnector);
      log.warn(stringTable[58] + tempHttpConnector.Rc_3());
    }
    if (!enableHttp) {
      log.warn(stringTable[57]);
    }

    if ((portChange) || (!enableHttp)) {
      if (this.httpConnector != null) {
        try {
          this.httpConnector.Rb_3();
        } catch (InterruptedException ignored) {
        }
        this.server.Rb(this.httpConnector);
        log.warn(stringTable[56] + this.httpConnector.Rc_3());
      }
      this.httpConnector = tempHttpConnector;
    }
  }

  protected void reloadSslConnector() throws Exception
  {
    Rmb tempSslConnector = null;

    int sslPort = PropertyConfig.getIntegerProperty(stringTable[20]);
    boolean enableSSL = Boolean.getBoolean(stringTable[18]);
    boolean portChange = (this.sslConnector == null) || (sslPort != this.sslConnector.Rc_3());
    if ((portChange) && (enableSSL)) {
      log.warn(stringTable[19] + sslPort);
      tempSslConnector = new Rmb();
      tempSslConnector.Rb(stringTable[16]);
      tempSslConnector.Ra(sslPort);
      configureSslConnector(tempSslConnector);
      tempSslConnector.Ra();
      this.server.Ra(tempSslConnector);
      log.warn(stringTable[17] + tempSslConnector.Rc_3());
    }
    if (!enableSSL) {
      log.warn(stringTable[15]);
    }

    if ((portChange) || (!enableSSL)) {
      if (this.sslConnector != null) {
        try {
          this.sslConnector.Rb_3();
        } catch (InterruptedException ignored) {
        }
        this.server.Rb(this.sslConnector);
        log.warn(stringTable[21] + this.sslConnector.Rc_3());
      }
      this.sslConnector = tempSslConnector;
    }
  }

  private void configureSslConnector(Rmb tempSslConnector) {
    tempSslConnector.Rb(PropertyConfig.getIntegerProperty(stringTable[14]));
    tempSslConnector.Rc(PropertyConfig.getIntegerProperty(stringTable[13]));
    tempSslConnector.setKeyPassword(stringTable[41]);
    tempSslConnector.Ri(com.dalralin.util.KeyStores.getKeyStorePath());
    tempSslConnector.Rj(stringTable[53]);
    tempSslConnector.setPassword(stringTable[41]);
  }

  protected void applyHttpConnectorSettings() {
    int threads = PropertyConfig.getIntegerProperty(stringTable[14]);
    this.httpConnector.Rb(threads);
    threads = PropertyConfig.getIntegerProperty(stringTable[13]);
    this.httpConnector.Rc(threads);
  }

  protected void applySecuritySessionSetting() {
    int securitySessionTimeoutSD = PropertyConfig.getIntegerProperty(stringTable[45]);
    this.securityHandler.Ra(securitySessionTimeoutSD);
  }

  protected void applySecurityFlag() {
    boolean secureCookie = PropertyConfig.getBooleanProperty(stringTable[12]);
    this.securityHandler.Rb(secureCookie);
  }

  protected void applyResourceCacheSettings()
  {
    this.resourceHandler.Ra(PropertyConfig.getIntegerProperty(stringTable[0]));
  }

  // First decoding step: a single-character string has its character xored with '-'.
  private static char[] xorToChars(String name)
  {
    char[] chars = name.toCharArray();
    char xor = '-';
    if (chars.length >= 2) {
      return chars;
    }
    if (chars.length == 0) {
      return chars;
    }
    chars[0] = ((char)(chars[0] ^ xor));
    return chars;
  }

  // Second decoding step: every character is xored with a key cycling through five values.
  private static String xorToString(char[] chars) {
    int[] keys = { 111, 81, 75, 96, 45 };
    int length = chars.length;
    int index = 0;
    while (index < length) {
      chars[index] = ((char)(chars[index] ^ keys[(index % keys.length)]));
      index++;
    }
    return new String(chars).intern();
  }

	private static final String[] stringTable;

	static
    {
	String[] xorEntries = new String[59];
    int xorIndex = 0;
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    xorEntries[(xorIndex++)] = xorToString(xorToChars(""));
    stringTable = xorEntries;
  }
}
