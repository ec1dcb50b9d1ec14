/*
 * Configures the RPC server for the service-provider API. Its servlet handler maps
 * RpcServiceProviderApiServlet under XML_RPC_SP_API_CONTEXT, and plain HTTP listens on port 8084.
 * An SSL listener on 8085 is created only on request; otherwise null is returned. The server name
 * and the servlet and property names come from a strings table decoded when the class loads.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.web.rpc.ListenerOptions;
import com.dalralin.backup.server.web.rpc.RpcServer;
import com.dalralin.util.KeyStores;

import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.ServletHandler;

public class RpcServiceProviderApiServer extends RpcServer
{
  public static final int XML_RPC_SP_API_SERVER_PORT = 8084;
  public static final int XML_RPC_SP_API_SSL_SERVER_PORT = 8085;
  public static final String XML_RPC_SP_API_CONTEXT = xorToString("");
  private static final String[] strings = decodeStrings();

  public RpcServiceProviderApiServer(String name) {
    super(name);
  }

  public RpcServiceProviderApiServer() {
    // Without an explicit name, the server takes strings[0] as its name.
    super(strings[0]);
  }

  @Override
  protected ServletHandler createServletHandler()
  {
    ServletHandler servletHandler = new ServletHandler();
    servletHandler.addServlet(strings[1], XML_RPC_SP_API_CONTEXT, RpcServiceProviderApiServlet.class.getName());
    return servletHandler;
  }

  @Override
  protected SocketListener createHttpListener()
  {
    // This literal equals XML_RPC_SP_API_SERVER_PORT; changing one does not change the other.
    return newHttpListener(8084);
  }

  @Override
  protected SslListener createSslListener()
  {
    // SSL listener only when the system property is set to true
    if (Boolean.getBoolean(strings[2])) {
      // The keystore location comes from KeyStores.getKeyStorePath().
      return newSslListener(8085, KeyStores.getKeyStorePath(), new ListenerOptions(0, 0), false);
    }
    return null;
  }

  // XORs each char with a five-byte repeating key
  private static String xorToString(String value)
  {
    char[] chars = value.toCharArray();
    for (int j = 0; j < chars.length; j++) {
      int k;
      // j % 5 selects the key, so index 6 gets case 1 (119) and index 5 starts again with 93.
      switch (j % 5) {
      case 0:
        k = 93;
        break;
      case 1:
        k = 119;
        break;
      case 2:
        k = 97;
        break;
      case 3:
        k = 75;
        break;
      default:
        k = 57;
      }
      chars[j] = (char)(chars[j] ^ k);
    }
    return new String(chars).intern();
  }

  private static String[] decodeStrings()
  {
    String[] decoded = new String[3];
    for (int i = 0; i < decoded.length; i++) {
      decoded[i] = xorToString("");
    }
    return decoded;
  }
}
