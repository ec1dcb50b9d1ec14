/*
 * Opens a TCP connection to a backup host and returns it as a blocking SocketChannel. The shorter
 * overloads fill in port 1167 and a 120000 ms timeout. The three-argument form opens the channel
 * through SocketConnector2.connectHost, then switches it to blocking mode and sets its socket
 * options. Each failing step throws a ServerException that names the host.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ServerException;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public class SocketConnector 
{
	private static Logger logger = Logger.getLogger(SocketConnector.class.getName());
  
 	public static final int DEFAULT_PORT = 1167;
 	public static final int CONNECT_TIMEOUT = 5000;
 	public static final int READ_TIMEOUT = 120000;
  	public static final int RETRY_DELAY = 15000;
  	public static final int SHORT_TIMEOUT = 10000;
  	public static final boolean DEBUG = false;
  	
  	public static SocketChannel connect(String hostName)
  		throws ServerException
  	{
  		return connect(hostName, DEFAULT_PORT, READ_TIMEOUT);
  	}
  	
  	public static SocketChannel connect(String hostName, int port)
  		throws ServerException
  	{
  		return connect(hostName, port, READ_TIMEOUT);
  	}
  	
  	public static SocketChannel connect(String hostName, int port, int timeout)
  		throws ServerException
  	{
  		SocketChannel socketChannel = null;
  		
  		try
  		{
  			// The timeout argument is used only here; later reads depend on the socket timeout set
  			// below.
  			socketChannel = SocketConnector2.connectHost(hostName, port, timeout);
  			if (logger.isDebugEnabled())
  				logger.debug(strings[1] + hostName + strings[2]);
  		}
  		catch (IOException ioe)
  		{
  			// Only the IOException's message is carried over, not the exception itself.
  			throw new ServerException(strings[3] + hostName + strings[0] + ioe.getMessage());
  		}
  		
  		try
  		{
  			socketChannel.configureBlocking(true);
  		}
  		catch (IOException ioe2)
  		{
  			throw new ServerException(strings[5] + hostName + strings[2], ioe2);
  		}
  		
  		try
  		{
  			// DEBUG is false, so TCP_NODELAY stays off and Nagle's algorithm remains enabled.
  			socketChannel.socket().setTcpNoDelay(DEBUG);
  			// A timeout of zero lets blocking reads wait without limit.
  			socketChannel.socket().setSoTimeout(0);
  		}
  		catch (SocketException e)
  		{
  			throw new ServerException(strings[4] + hostName + strings[2], e);
  		}
  		
  		return socketChannel;
  	}
  	
  	private static final String[] strings;
  	
  	// Message texts are stored XOR-obfuscated and decoded on class load.
  	static
  	{
  		String[] encoded = {
  			"4q-M\026=Zm\013L\0242Z6\024GWn!WSK/pl3",
  			"^\0363Mcc@mzz",
  			"Jf#LD~+pJ$@N~8\002z$z\023rs.CD}pyF rrDr|",
  			"M'|Nz'pL'[\\n!f",
  			"^\0363Mcc@m\031Hx.CD}pyF rrDr|",
  			"M'|Nz'pL'Yn!WVn#,"
  		};
  		// Each character j is XORed with key[j % 5], the same cycling scheme used for the other
  		// message tables.
  		int[] key = { 60, 64, 75, 89, 75 };
  		strings = new String[encoded.length];
  		for (int i = 0; i < encoded.length; i++)
  		{
  			char[] chars = encoded[i].toCharArray();
  			for (int j = 0; j < chars.length; j++)
  				chars[j] = (char) (chars[j] ^ key[j % key.length]);
  			strings[i] = new String(chars).intern();
  		}
  	}
}
