/*
 * Checks how BackupTreeBuilder fills a Tree with items for a recovery point or backup set, and how
 * it treats a missing document and a bad state. Each item's id is a state link that
 * BaseScreen.parseState reads back, so the tests compare the parsed fields with the parent state
 * and the values given for the item. The builder is made with two nulls, so only the shown calls
 * are exercised.
 */
package com.dalralin.backup.server.web.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Tree;
import com.dalralin.util.web.util.xml.TreeItem;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class BackupTreeBuilderTest {

	/**
	 * Builds a parent state from instance, set, recovery point, database and table, in the order
	 * that setState takes them.
	 */
	private static StateIdentifier state(String instance, long set, long incremental, long db, long table) {
		StateIdentifier state = new StateIdentifier();
		state.setState(instance, set, incremental, db, table);
		return state;
	}

	@Test
	public void recoveryPointItemsLinkToTheirDatabaseAndTable() throws Exception {
		BackupTreeBuilder builder = new BackupTreeBuilder(null, null);
		Tree tree = new Tree("t");
		StateIdentifier parent = state("inst", 7, 3, 2, -1);

		// The name holds markup on purpose, so the text check below shows that it is escaped:
		// "<orders>" becomes "&lt;orders&gt;".
		builder.addRecoveryPointItem(parent, tree, Long.valueOf(2), Long.valueOf(5), "<orders>", false, 1);

		TreeItem item = tree.getChildren().get(0);
		assertEquals("&lt;orders&gt;", item.getText());
		assertEquals(BaseScreen.imageBackupPoint, item.getImageAttribute());
		assertTrue(item.getAttributes().contains(BaseScreen.attrLeaf));
		assertTrue(item.getAttributes().contains(BaseScreen.attrRecovery));
		// The link keeps the parent's instance "inst", set 7 and recovery point 3, and takes table
		// index 5 from the item.
		StateIdentifier link = BaseScreen.parseState(item.getId());
		assertEquals("inst", link.getInstanceId());
		assertEquals(7, link.getSetId());
		assertEquals(3, link.getIncrementalId());
		assertEquals(2, link.getDbIndex());
		assertEquals(5, link.getTableIndex());
	}

	@Test
	public void backupSetItemsExpandAndAreNotRecoveryItemsUnlessFlattened() throws Exception {
		BackupTreeBuilder builder = new BackupTreeBuilder(null, null);
		Tree tree = new Tree("t");

		// With the flatten flag set and table -1, the item is drawn as a backup set that can be
		// expanded, not as a leaf.
		builder.addRecoveryPointItem(state("inst", 7, 3, -1, -1), tree, Long.valueOf(4), Long.valueOf(-1), "db", true, 0);

		TreeItem item = tree.getChildren().get(0);
		assertEquals(BaseScreen.imageBackupSet, item.getImageAttribute());
		assertTrue(item.getAttributes().contains(BaseScreen.attrExpandable));
		assertFalse(item.getAttributes().contains(BaseScreen.attrLeaf));
		assertFalse(item.getAttributes().contains(BaseScreen.attrRecovery));
		// The first value given for the item, 4, comes back as the link's record index.
		assertEquals(4, BaseScreen.parseState(item.getId()).getRecordIndex());
	}

	@Test
	public void noDocumentGivesNoTree() throws Exception {
		// A null document yields a null tree, not an exception, even with a valid root link.
		assertNull(new BackupTreeBuilder(null, null).buildXmlTree(null, BackupTreeBuilder.rootLink(), 0));
	}

	@Test
	public void aStateThatIsNoLinkIsRefused() throws Exception {
		// The document has only a root element, so the refusal can only come from the state
		// string, which parseState cannot read.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement("backup"));
		try {
			new BackupTreeBuilder(null, null).buildXmlTree(doc, "not a state", 0);
			fail();
		} catch (WebException expected) {
		}
	}
}
