/*
 * Checks the archive type enums against the code that uses them. Each type's input options must
 * match a field of its output stream class, and type numbers convert back from ordinals only
 * within range. The destination select box hides the local destination from non-super users. Each
 * option's validate turns raw form text into a typed value or throws UIInputValidationException.
 */
package com.dalralin.backup.server.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.option.UIInputValidationException;
import com.dalralin.backup.server.web.option.UIOption;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class ArchiveDestinationsTest {

	/**
	 * Reflection finds the field by option name; getDeclaredField throws NoSuchFieldException on a
	 * missing name, which fails the test before assertNotNull is reached.
	 */
	@Test
	public void everyOptionNamesAFieldOfItsStreamClass() throws Exception {
		// ArchiveFilesTask sets each option into the field of the same name
		for (DestinationType type : DestinationType.values())
			for (Iterator it = type.getInputOptions().iterator(); it.hasNext();)
				assertNotNull(type.getOutputStreamClass().getDeclaredField(((UIOption) it.next()).getParamName()));
		for (FileArchiveType type : FileArchiveType.values())
			for (Iterator it = type.getInputOptions().iterator(); it.hasNext();)
				assertNotNull(type.getOutputStreamClass().getDeclaredField(((UIOption) it.next()).getParamName()));
	}

	@Test
	public void typeNumbersOutOfRangeAreRefused() throws Exception {
		// An in-range ordinal maps back to the same constant.
		assertEquals(DestinationType.SFTP, ArchiveTypeSupport.toDestinationType(DestinationType.SFTP.ordinal()));
		assertEquals(FileArchiveType.ZIP, ArchiveTypeSupport.toFileArchiveType(FileArchiveType.ZIP.ordinal()));
		try {
			// values().length is one past the highest ordinal, the first number out of range on
			// the high side.
			ArchiveTypeSupport.toDestinationType(DestinationType.values().length);
			fail();
		} catch (ServerException e) {
		}
		try {
			// -1 is the first number out of range on the low side.
			ArchiveTypeSupport.toFileArchiveType(-1);
			fail();
		} catch (ServerException e) {
		}
	}

	/**
	 * Collects the value strings of the box's options in their order.
	 */
	private static List<String> values(SelectBox box) {
		List<String> values = new ArrayList<String>();
		for (SelectOption option : box.getOptions())
			values.add(option.getValue());
		return values;
	}

	@Test
	public void onlyASuperUserMayWriteToTheServersOwnDisks() {
		User user = new User("user", "pw", "user@localhost", 0);
		// Option values are the type's ordinal as a decimal string, so LOCAL is searched for by
		// that string.
		String local = String.valueOf(DestinationType.LOCAL.ordinal());
		List<String> offered = values(ArchiveTypeSupport.buildDestinationSelectBox(user));
		// One fewer than the number of destination types: only LOCAL is left out for a user who is
		// not a super user.
		assertEquals(DestinationType.values().length - 1, offered.size());
		assertTrue(!offered.contains(local));
		user.setIsSuperUser(true);
		assertTrue(values(ArchiveTypeSupport.buildDestinationSelectBox(user)).contains(local));
		// The file archive box offers every type, whoever asks.
		assertEquals(FileArchiveType.values().length, values(ArchiveTypeSupport.buildFileArchiveSelectBox()).size());
	}

	private static Object validate(UIOption option, String raw) throws UIInputValidationException {
		return option.validate(raw);
	}

	@Test
	public void optionValuesAreChecked() throws Exception {
		// Relies on the port being the second of FTP's input options; reordering the options
		// changes what this tests.
		UIOption port = (UIOption) DestinationType.FTP.getInputOptions().get(1);
		// Surrounding blanks are trimmed before the number is parsed.
		assertEquals(Integer.valueOf(21), validate(port, " 21 "));
		// Empty, zero, above 65535 and non-numeric text are all refused for the FTP port.
		for (String bad : new String[] { "", "0", "65536", "ftp" })
			try {
				validate(port, bad);
				fail(bad);
			} catch (UIInputValidationException e) {
			}
		UIOption cifsPort = (UIOption) DestinationType.CIFS.getInputOptions().get(1);
		// Unlike FTP's, the CIFS port may be left empty, which validates to null.
		assertEquals(null, validate(cifsPort, ""));
		UIOption level = (UIOption) FileArchiveType.ZIP.getInputOptions().get(0);
		// 9 is accepted and 10 refused, so 9 is the upper bound of the ZIP option.
		assertEquals(Integer.valueOf(9), validate(level, "9"));
		try {
			validate(level, "10");
			fail();
		} catch (UIInputValidationException e) {
		}
		UIOption compress = (UIOption) FileArchiveType.TAR.getInputOptions().get(0);
		// "on" gives true and a missing value (null) gives false, as a checkbox sends it.
		assertEquals(Boolean.TRUE, validate(compress, "on"));
		assertEquals(Boolean.FALSE, validate(compress, null));
	}
}
