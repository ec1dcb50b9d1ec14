/*
 * Builds and runs an embedded Jetty HttpServer. start() sets up Velocity templating, opens an SSL
 * and/or plain HTTP listener from system properties, and registers three contexts: a servlet
 * context with sessions, a static-file context with expiry headers, and a root context that
 * forwards paths. Property keys, keystore settings and log texts are read from stringTable, which
 * the static block fills at class load through the two xor helpers. The reload and apply methods
 * later change listeners, thread counts, session timeout, cookie flag and cache size from
 * PropertyConfig. They touch fields that only start() creates, so they must run after it.
 */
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
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.ResourceCache;
import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.http.handler.ForwardHandler;
import org.mortbay.http.handler.NotFoundHandler;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.jetty.servlet.AbstractSessionManager;
import org.mortbay.jetty.servlet.HashSessionManager;
import org.mortbay.jetty.servlet.ServletHandler;

public class WebServer
{
  private static Logger log = Logger.getLogger(WebServer.class.getName());
  public static final String displayName = xorToString(xorToChars(""));
  public static final String storeFileName = xorToString(xorToChars(""));
  public static final boolean alwaysTrue = true;
  public static final boolean alwaysFalse = false;
  public static final String blankValue = "";
  public static final String servletPath = xorToString(xorToChars(""));
  /**
   * The servlet class that start() registers under servletPath; the handler creates it when it
   * initialises servlets.
   */
  public static final String servletClassName = R1Servlet.class.getName();
  public static final String velocityLoggerClassName = VelocityLogger.class.getName();
  /**
   * 52428800 is 50 * 1024 * 1024. start() writes it as a decimal string into a system property
   * before any listener exists.
   */
  public static final Long maxRequestSize = Long.valueOf(52428800L);
  public static final String logFileName = xorToString(xorToChars(""));
  public static final String blankText = "";
  public static final String templatePath = xorToString(xorToChars(""));
  /**
   * One shared array of five suites, passed both to the listener built in start() and to every
   * listener built by configureSslConnector.
   */
  public static final String[] sslCipherSuites = { xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")) };
  private HttpServer server;
  private SocketListener httpConnector;
  private ServletHandler securityHandler;
  /**
   * This ResourceCache is never added as a handler. It only holds the resource base and maximum
   * cache size, which start() copies into the two file-serving contexts.
   */
  private ResourceCache resourceHandler;
  private SslListener sslConnector;
  /**
   * Set only at the end of a successful start(), so it stays unchanged if Velocity setup or the
   * server start throws.
   */
  public static WebServer instance = null;

  /**
   * Must run before any template is used. Velocity.init reads these properties once, so later
   * edits to them have no effect.
   */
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
    // Net result: the pair set in the else branch applies unless debug mode is on and
    // WebFlags.mode is 0. Only that one case gets the swapped pair.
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

  /**
   * Reads its settings through Integer.getInteger and Boolean.getBoolean, so they come from JVM
   * system properties, not from PropertyConfig. A missing or unparsable number falls back to the
   * default given, and a missing flag counts as false.
   */
  public void start() throws WebException {
    int mode = WebFlags.mode;
    boolean secureCookie = Boolean.getBoolean(stringTable[12]);
    try {
      initVelocity();
    } catch (Exception e) {
      throw new WebException(stringTable[49], e);
    }
    // Set before the contexts and servlets are built, so the limit is already in place when they
    // first read it.
    System.setProperty(stringTable[31], new Long(maxRequestSize.longValue()).toString());
    int httpPort = Integer.getInteger(stringTable[40], -1).intValue();
    int sslPort = Integer.getInteger(stringTable[20], -1).intValue();
    int minimumThreads = Integer.getInteger(stringTable[14], 10).intValue();
    int maximumThreads = Integer.getInteger(stringTable[13], 500).intValue();
    int securitySessionTimeoutSD = Integer.getInteger(stringTable[45], -1).intValue();

    secureCookie = Boolean.getBoolean(stringTable[12]);

    boolean enableSSL = Boolean.getBoolean(stringTable[18]);
    boolean enableHttp = Boolean.getBoolean(stringTable[52]);
    this.server = new HttpServer();
    // The SSL listener reuses the shared thread bounds. With the defaults it gets 10 to 500
    // threads, and its port is -1 unless the property is set.
    if (enableSSL) {
      this.sslConnector = new SslListener();
      this.sslConnector.setPort(sslPort);
      this.sslConnector.setMinThreads(minimumThreads);
      this.sslConnector.setMaxThreads(maximumThreads);
      this.sslConnector.setKeyPassword(stringTable[41]);
      this.sslConnector.setKeystore(com.dalralin.util.KeyStores.getKeyStorePath());
      this.sslConnector.setKeystoreType(stringTable[53]);
      this.sslConnector.setPassword(stringTable[41]);
      this.sslConnector.setDefaultScheme(stringTable[16]);
      this.sslConnector.setCipherSuites(sslCipherSuites);
      this.server.addListener(this.sslConnector);
      log.info(stringTable[48] + sslPort);
      // With mode non-zero, the counter is incremented and the same message as the else branch is
      // logged after the SSL one.
      if (mode != 0) {
        ScreenCounter.count++;
        log.info(stringTable[43]);
      }
    } else {
      log.info(stringTable[43]);
    }
    // Ensures at least one listener. If HTTP is not enabled but SSL is off too, plain HTTP is
    // opened anyway.
    if ((enableHttp) || (!enableSSL)) {
      // This is the fallback case. The port is read again with a default of 80 instead of -1, and
      // a warning is logged. For example, with neither flag set and no port property, HTTP listens
      // on 80.
      if (!enableHttp) {
        httpPort = Integer.getInteger(stringTable[40], 80).intValue();
        log.warn(stringTable[50] + httpPort);
      }
      this.httpConnector = new SocketListener();
      this.httpConnector.setPort(httpPort);
      this.httpConnector.setMinThreads(minimumThreads);
      this.httpConnector.setMaxThreads(maximumThreads);
      this.httpConnector.setDefaultScheme(stringTable[23]);
      this.server.addListener(this.httpConnector);
      log.info(stringTable[47] + httpPort);
      if (mode != 0) {
        log.info(stringTable[34]);
      }
    } else {
      log.info(stringTable[34]);
    }
    // The base path is the value of a system property joined by the platform separator to
    // storeFileName.
    this.resourceHandler = new ResourceCache();
    this.resourceHandler.setResourceBase(System.getProperty(stringTable[24]) + File.separator + storeFileName);
    this.resourceHandler.setMaxCacheSize(PropertyConfig.getIntegerProperty(stringTable[0]));

    // Handler order matters here. Jetty offers a request to each handler in turn, so the servlet
    // handler is added before NotFoundHandler, which answers anything left unhandled.
    HttpContext context = this.server.addContext(stringTable[25]);
    this.securityHandler = new ServletHandler();
    // Session ids come from a SecureRandom-seeded HashSessionManager.
    this.securityHandler.setSessionManager(new HashSessionManager(new SecureRandom()));
    // The value is taken as read. A missing property gives -1.
    this.securityHandler.setSessionInactiveInterval(securitySessionTimeoutSD);
    ((AbstractSessionManager) this.securityHandler.getSessionManager()).setSecureCookies(secureCookie);
    context.addHandler(this.securityHandler);
    this.securityHandler.setAutoInitializeServlets(alwaysTrue);
    this.securityHandler.addServlet(servletPath, stringTable[37], servletClassName);
    context.addHandler(new NotFoundHandler());
    // Both file and servlet contexts share the same ErrorHandler class under the same attribute
    // name, each with its own instance.
    context.setAttribute(stringTable[36], new ErrorHandler());
    context.setBaseResource(this.resourceHandler.getBaseResource());
    context.setMaxCacheSize(this.resourceHandler.getMaxCacheSize());

    HttpContext cachedContext = this.server.addContext(stringTable[30]);
    cachedContext.setResourceBase(System.getProperty(stringTable[39]));
    // The expiry handler sits ahead of the ResourceHandler, so its headers are set before the file
    // is served. The two table entries are passed as its configuration.
    cachedContext.addHandler(new ConfigurableExpiryHandler(new String[] { stringTable[44], stringTable[29] }));

    // Directory listing is turned off, so a path that names a folder is not listed and falls
    // through to the NotFoundHandler added after it.
    ResourceHandler noCacheHandler = new ResourceHandler();
    noCacheHandler.setDirAllowed(alwaysFalse);

    cachedContext.addHandler(noCacheHandler);
    cachedContext.addHandler(new NotFoundHandler());
    cachedContext.setAttribute(stringTable[36], new ErrorHandler());
    cachedContext.setBaseResource(this.resourceHandler.getBaseResource());
    cachedContext.setMaxCacheSize(this.resourceHandler.getMaxCacheSize());

    // The empty context path matches every request that the other two contexts do not take. The
    // ForwardHandler then rewrites the listed paths to their targets.
    HttpContext rootContext = new HttpContext();
    rootContext.setContextPath("");
    ForwardHandler headerHandler = new ForwardHandler();
    headerHandler.addForward(stringTable[33], stringTable[35]);
    headerHandler.addForward(stringTable[27], stringTable[35]);
    headerHandler.addForward(stringTable[26], stringTable[22]);
    headerHandler.addForward(stringTable[51], stringTable[22]);
    headerHandler.addForward(stringTable[32], stringTable[42]);
    headerHandler.addForward(stringTable[37], stringTable[46]);
    // Requests to the root path go to the same target as the stringTable[37] forward, which is
    // also the servlet's name.
    headerHandler.setRootForward(stringTable[46]);
    headerHandler.setHandleQueries(alwaysTrue);
    rootContext.addHandler(headerHandler);
    this.server.addContext(rootContext);
    // Set just before server.start(), so it is present while the listeners and contexts start.
    System.setProperty(stringTable[54], stringTable[8]);
    try
    {
      // The server's start() opens the listeners and starts every context. A failure is logged
      // here, then wrapped so callers see only WebException.
      this.server.start();
    } catch (Exception e) {
      log.error(stringTable[38], e);
      throw new WebException(stringTable[28], e);
    }
    instance = this;
  }

  /**
   * Safe to call before start() because of the null check. Any exception from stopping is
   * swallowed, so shutdown never throws from here.
   */
  public void stop() {
    if (this.server != null)
      try {
        this.server.stop();
      } catch (Exception ignored) {
      }
  }

  /**
   * The port comes from PropertyConfig, while the enable flag still comes from a system property.
   */
  protected void reloadHttpConnector()
    throws Exception
  {
    SocketListener tempHttpConnector = null;

    int httpPort = PropertyConfig.getIntegerProperty(stringTable[40]);
    boolean enableHttp = Boolean.getBoolean(stringTable[52]);
    // A missing connector counts as a port change, so re-enabling after a disable builds a fresh
    // listener.
    boolean portChange = (this.httpConnector == null) || (httpPort != this.httpConnector.getPort());
    if ((portChange) && (enableHttp)) {
      log.warn(stringTable[55] + httpPort);
      tempHttpConnector = new SocketListener();
      tempHttpConnector.setDefaultScheme(stringTable[23]);
      tempHttpConnector.setPort(httpPort);
      tempHttpConnector.setMinThreads(PropertyConfig.getIntegerProperty(stringTable[14]));
      tempHttpConnector.setMaxThreads(PropertyConfig.getIntegerProperty(stringTable[13]));
      // The new listener is started before the old one is touched. If binding the new port throws,
      // the method exits with the old listener still running and the field unchanged.
      tempHttpConnector.start();
      this.server.addListener(tempHttpConnector);
      log.warn(stringTable[58] + tempHttpConnector.getPort());
    }
    if (!enableHttp) {
      log.warn(stringTable[57]);
    }

    // Example: the old listener is on 8080 and the property says 8081. The 8081 listener is
    // already running, the 8080 one is stopped and removed, and the field now holds the 8081
    // listener.
    if ((portChange) || (!enableHttp)) {
      if (this.httpConnector != null) {
        try {
          this.httpConnector.stop();
        } catch (InterruptedException ignored) {
        }
        this.server.removeListener(this.httpConnector);
        log.warn(stringTable[56] + this.httpConnector.getPort());
      }
      // When HTTP is disabled, tempHttpConnector is still null, so the field becomes null. Later
      // calls must allow for that, and applyHttpConnectorSettings requires a non-null connector.
      this.httpConnector = tempHttpConnector;
    }
  }

  /**
   * Mirrors reloadHttpConnector for the SSL listener: start the replacement first, then stop the
   * old one. The field is null after a disable.
   */
  protected void reloadSslConnector() throws Exception
  {
    SslListener tempSslConnector = null;

    int sslPort = PropertyConfig.getIntegerProperty(stringTable[20]);
    boolean enableSSL = Boolean.getBoolean(stringTable[18]);
    boolean portChange = (this.sslConnector == null) || (sslPort != this.sslConnector.getPort());
    if ((portChange) && (enableSSL)) {
      log.warn(stringTable[19] + sslPort);
      tempSslConnector = new SslListener();
      tempSslConnector.setDefaultScheme(stringTable[16]);
      tempSslConnector.setPort(sslPort);
      // Thread bounds, keystore and cipher suites come from the shared helper, so reloaded
      // listeners match each other. The port and scheme are set just above.
      configureSslConnector(tempSslConnector);
      tempSslConnector.start();
      this.server.addListener(tempSslConnector);
      log.warn(stringTable[17] + tempSslConnector.getPort());
    }
    if (!enableSSL) {
      log.warn(stringTable[15]);
    }

    if ((portChange) || (!enableSSL)) {
      if (this.sslConnector != null) {
        try {
          this.sslConnector.stop();
        } catch (InterruptedException ignored) {
        }
        this.server.removeListener(this.sslConnector);
        log.warn(stringTable[21] + this.sslConnector.getPort());
      }
      this.sslConnector = tempSslConnector;
    }
  }

  /**
   * Thread bounds are read from PropertyConfig here, whereas start() reads them from system
   * properties with defaults 10 and 500.
   */
  private void configureSslConnector(SslListener tempSslConnector) {
    tempSslConnector.setMinThreads(PropertyConfig.getIntegerProperty(stringTable[14]));
    tempSslConnector.setMaxThreads(PropertyConfig.getIntegerProperty(stringTable[13]));
    tempSslConnector.setKeyPassword(stringTable[41]);
    tempSslConnector.setKeystore(com.dalralin.util.KeyStores.getKeyStorePath());
    tempSslConnector.setKeystoreType(stringTable[53]);
    tempSslConnector.setPassword(stringTable[41]);
    tempSslConnector.setCipherSuites(sslCipherSuites);
  }

  /**
   * Changes only the current HTTP listener's thread bounds. It does not rebuild the listener or
   * touch the SSL one.
   */
  protected void applyHttpConnectorSettings() {
    int threads = PropertyConfig.getIntegerProperty(stringTable[14]);
    this.httpConnector.setMinThreads(threads);
    threads = PropertyConfig.getIntegerProperty(stringTable[13]);
    this.httpConnector.setMaxThreads(threads);
  }

  /**
   * Updates the servlet handler that start() created, so start() must have run first.
   */
  protected void applySecuritySessionSetting() {
    int securitySessionTimeoutSD = PropertyConfig.getIntegerProperty(stringTable[45]);
    this.securityHandler.setSessionInactiveInterval(securitySessionTimeoutSD);
  }

  /**
   * Reads the flag from PropertyConfig, whereas start() reads the same key as a system property.
   * It updates the session manager that start() installed.
   */
  protected void applySecurityFlag() {
    boolean secureCookie = PropertyConfig.getBooleanProperty(stringTable[12]);
    ((AbstractSessionManager) this.securityHandler.getSessionManager()).setSecureCookies(secureCookie);
  }

  /**
   * Only the ResourceCache's own setting changes. The two contexts received the size as an int
   * copy during start(), so they keep their earlier value.
   */
  protected void applyResourceCacheSettings()
  {
    this.resourceHandler.setMaxCacheSize(PropertyConfig.getIntegerProperty(stringTable[0]));
  }

  // First decoding step: a single-character string has its character xored with '-'.
  private static char[] xorToChars(String name)
  {
    // toCharArray returns a new array, so xorToString may modify it in place without affecting the
    // input string.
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
    // The key index repeats every five characters. For example, character 7 uses 7 % 5 = 2, key
    // 75.
    int[] keys = { 111, 81, 75, 96, 45 };
    int length = chars.length;
    int index = 0;
    while (index < length) {
      chars[index] = ((char)(chars[index] ^ keys[(index % keys.length)]));
      index++;
    }
    // Interning makes equal results share one String instance.
    return new String(chars).intern();
  }

	/**
	 * Entry i is the result of the i-th call in the static block below. start() and the reload
	 * methods read indices 0 to 58.
	 */
	private static final String[] stringTable;

	/**
	 * Runs after the static field initialisers above, which use the helpers but not this table.
	 * Every reader of stringTable is an instance method, so it is filled before any of them runs.
	 */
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
