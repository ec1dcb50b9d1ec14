/*
 * Drives the state parsing of RestoreDBTaskUtil directly, without a form post. A DOM document
 * holding a bare instance element becomes the form's doc, and a single state list string becomes
 * twoStateList. loadStateIDs and then setCheckedStates run in that order.
 */
package com.dalralin.backup.server.web.util.taskutil;

import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.util.Parameters;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class RestoreDBTaskUtilTest {

	@Test
	public void aStateListSentAloneIsRead() throws Exception {
		User user = new User("alice", "s3cret!", "alice@example.com", true, false, false, false, true, false);
		RestoreDBTaskUtil form = new RestoreDBTaskUtil("restoredb", user, null, null,
				new WebRequest(user, new Parameters(), null));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement("instance"));
		form.doc = doc;
		// loadStateIDs must read this five-field colon-separated list on its own, without a second
		// list. setCheckedStates then looks for database 0, which the empty instance element
		// lacks.
		form.twoStateList = "i1:7:5:0:-1";
		form.loadStateIDs();
		try {
			form.setCheckedStates();
			fail("the document has no database 0");
		} catch (WebDisplayErrorException expected) {
		}
	}
}
