/*
 * Supplies the archive variant of a backup run page: it returns its own page name, keeps the
 * inherited description and recycle behavior, and clears the inherited storage pool before the
 * base run preparation.
 */
package com.dalralin.backup.server.web.backup;

import com.dalralin.util.web.WebException;

import org.apache.log4j.Logger;

public class ArchiveBackupPage extends RunPageBase {
	private static Logger logger = Logger.getLogger(ArchiveBackupPage.class.getName());
	public static final String pageName = decode("");
	
	@Override
	public String getPageName() {
		return pageName;
	}
	
	@Override
	public String getDescription() {
		return super.getDescription();
	}
	
	@Override
	protected void prepareRun() throws WebException {
		// Cleared before super.prepareRun so the base preparation starts without a storage pool.
		storagePool = null;
		super.prepareRun();
	}
	
	@Override
	public void recycle() throws Exception {
		super.recycle();
	}

	// texts are stored masked; each char is xor-ed with a 5-step mask
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 53;
					break;
				case 1:
					mask = 69;
					break;
				case 2:
					mask = 107;
					break;
				case 3:
					mask = 103;
					break;
				default:
					mask = 96;
					break;
			}
			// The mask repeats every five chars, so index 7 takes case 2 (mask 107), and XOR with
			// the same mask restores the char.
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
