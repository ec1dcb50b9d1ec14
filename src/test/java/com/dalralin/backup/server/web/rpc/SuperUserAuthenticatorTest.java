/*
 * Checks that SuperUserAuthenticator, with no database to look the user up in, reports the lookup
 * failure as an XmlRpcException whose message starts with the OMException class name.
 */
package com.dalralin.backup.server.web.rpc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.OMException;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.Test;

public class SuperUserAuthenticatorTest {

	@Test
	public void withoutTheDatabaseTheLookupFailureIsAFault() {
		try {
			new SuperUserAuthenticator().authenticate("admin", "secret");
			fail();
		} catch (XmlRpcException expected) {
			assertTrue(expected.getMessage().startsWith(OMException.class.getName()));
		}
	}
}
