/*
 * Checks XML-RPC basic-auth credentials against one fixed user name and password held in the
 * masked string table, and logs the user name at debug level.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.xmlrpc.AbstractAuthenticator;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class StaticAuthenticator extends AbstractAuthenticator {
	private static Logger logger = Logger.getLogger(StaticAuthenticator.class.getName());

	// Strings are kept XOR-masked and unmasked once when the class loads.
	private static final String[] strings = new String[] { decode(""), decode(""), decode(""), decode("") };

	public StaticAuthenticator() {
	}

	@Override
	public boolean authenticate(String username, String password) throws XmlRpcException {
		if (logger.isDebugEnabled()) {
			logger.debug(strings[3] + username);
		}
		// The constants are the receivers of equals, so a null username or password yields false
		// instead of a NullPointerException.
		return (strings[1].equals(username) && strings[0].equals(password));
	}

	/**
	 * XORs each char with a key that cycles every five positions and interns the result.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? 18
					: ((i % 5 == 1) ? 106 : ((i % 5 == 2) ? 106
							: ((i % 5 == 3) ? 21 : 56)))));
		}
		return new String(chars).intern();
	}

}
