/*
 * Authenticates XML-RPC callers by looking up the user name through the peer client factory. It
 * accepts only a superuser whose authorize check passes for the given password. Lookup failures
 * become XML-RPC faults that carry the original exception class, while a found user who fails
 * either check gets false.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.xmlrpc.XmlRpcFaults;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Overrides authenticate without calling the parent, so the fixed credentials of
 * StaticAuthenticator are not accepted here.
 */
public class SuperUserAuthenticator extends StaticAuthenticator {
	private static Logger logger = Logger.getLogger(SuperUserAuthenticator.class.getName());

	// Strings are kept XOR-masked and unmasked once when the class loads.
	private static final String[] strings = new String[] { decode(""), decode(""), decode(""), decode("") };

	public SuperUserAuthenticator() {
	}

	@Override
	public boolean authenticate(String username, String password) throws XmlRpcException {
		try {
			User superuser = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(username);
			// Both conditions must hold; a user who fails either one falls through to the final
			// false without a fault.
			if (superuser.isSuperUser() && superuser.authorize(password)) {
				return true;
			}
		} catch (OMException e) {
			// A null message is replaced by an empty string, so the fault text never contains the
			// word null.
			String err = e.getMessage();
			if (err == null) {
				err = "";
			}
			throw XmlRpcFaults.create(e.getClass(), strings[2] + err, e);
		} catch (OMNotFoundException e) {
			// Unlike the other branches, this fault text is built from the requested user name and
			// not from the exception message.
			throw XmlRpcFaults.create(e.getClass(), strings[1] + username + strings[0], e);
		} catch (ServerException e) {
			String err = e.getMessage();
			if (err == null) {
				err = "";
			}
			throw XmlRpcFaults.create(e.getClass(), strings[3] + err, e);
		}

		return false;
	}

	/**
	 * Same cycling five-position XOR as the parent's decode, but with its own key values, so these
	 * strings are independent of the parent's table.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? 80
					: ((i % 5 == 1) ? 65 : ((i % 5 == 2) ? 94
							: ((i % 5 == 3) ? 30 : 71)))));
		}
		return new String(chars).intern();
	}
}
