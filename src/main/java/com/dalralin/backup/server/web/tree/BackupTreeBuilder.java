/*
 * Builds the navigation trees of a backup web screen: a host root with its MySQL instances, the
 * sets under an instance, the incrementals under a set, and recovery points read from an XML
 * document. Every node's link comes from a StateIdentifier holding the instance, set and
 * incremental ids plus two more slots, with -1 marking levels not in use. Records come from peer
 * clients obtained from PeerClientFactory; OMNotFoundException is taken as "nothing found", while
 * OMException becomes a WebException. The inherited sharedFlag is read at the start of each
 * builder: when it is true, loops stop after one record and expandable items also get the leaf
 * attribute. addSetItem can flip that flag and addIncrementalItem can raise ScreenCounter.counter,
 * so output depends on the order of earlier calls.
 */
package com.dalralin.backup.server.web.tree;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.screens.ScreenCounter;
import com.dalralin.backup.server.web.tree.StateIdentifier;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Tree;
import com.dalralin.util.web.util.xml.TreeItem;
import com.dalralin.util.web.util.xml.TreeItemContainer;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BackupTreeBuilder extends BaseScreen {
	/**
	 * Text constants used by index for tag names, user-data keys, labels, messages and a date
	 * pattern; filled once by the static initializer.
	 */
	private static final String[] strings;

	// Decodes the XOR-masked string table
	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				// The key cycles by position modulo 5 through 12, 80, 57, 32 and 74; for example,
				// position 7 gives 7 % 5 = 2 and so uses 57.
				chars[pos] = ((char) (chars[pos] ^ (pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 74 : 32 : 57 : 80 : 12)));
			}
			// Interning lets equal entries share a single String instance.
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}

	private Logger logger = Logger.getLogger(BackupTreeBuilder.class.getName());

	public BackupTreeBuilder(User user, Host host) {
		super(user, host);
	}

	/**
	 * Link for the host root: strings[8] fills the instance slot and the set, incremental and last
	 * two slots are all -1.
	 */
	public static String rootLink() {
		StateIdentifier state = new StateIdentifier();
		state.setState(strings[8], -1L, -1L, -1L, -1L);
		return state.toLink();
	}

	/**
	 * Same as rootLink but with the set slot filled, so the link addresses one set under that
	 * root.
	 */
	public static String setLink(Set set) {
		StateIdentifier state = new StateIdentifier();
		state.setState(strings[8], set.getSetID(), -1L, -1L, -1L);
		return state.toLink();
	}

	public Tree buildInstanceTree(boolean expandTree) throws WebException {
		boolean guard = sharedFlag;
		Records records = null;
		boolean mysqlInstancesFound = false;

		// Lookup MySQL instances for the host
		try {
			// Offset 0 with an Integer.MAX_VALUE limit asks for every instance of the host; on
			// OMException, defaultString turns a null message into an empty suffix.
			records = PeerClientFactory.getPeerClientFactory()
					.getMYSQLInstancePeerClient()
					.doGetAllHost(this.host, 0, Integer.MAX_VALUE);
			mysqlInstancesFound = true;
		} catch (OMException e) {
			throw new WebException(strings[17] + StringUtils.defaultString(e.getMessage()), e);
		} catch (OMNotFoundException e) {
			mysqlInstancesFound = false;
		}

		Tree tree = new Tree("");
		String link = rootLink();
		TreeItem root = new TreeItem(link, host.getHostName());
		// The root is expandable only when the lookup returned records, otherwise it is a leaf;
		// with sharedFlag set it carries both attributes.
		if (mysqlInstancesFound) {
			root.addAttribute(attrExpandable);
			if (guard) {
				root.addAttribute(attrLeaf);
			}
		} else {
			root.addAttribute(attrLeaf);
		}
		root.setImageAttribute(imageRoot);
		root.addAttribute(attrSelectable);

		// If MYSQL instances exist for given host create tree items for each
		// instance
		if (mysqlInstancesFound) {
			int i = 0;
			// Bounded by getTotalRecordsAvailable, so each returned instance gets a child, unless
			// sharedFlag was set, in which case only the first is added.
			while (i < records.getTotalRecordsAvailable()) {
				MYSQLInstance instance = (MYSQLInstance) records.get(i);
				addInstanceItem(root, instance, expandTree);
				i++;
				if (guard) {
					break;
				}
			}
		}

		tree.addChild(root);
		return tree;
	}

	/**
	 * Parses the state for an instance id and loads that instance, failing if it is missing,
	 * unlike the set lookup. It then lists every set of the host, adding one item per set that
	 * addSetItem builds against that instance.
	 */
	public Tree buildSetTree(String state) throws WebException {
		boolean guard = sharedFlag;
		Tree tree = new Tree(state);
		StateIdentifier stateId = parseState(state);

		// Lookup Sets
		Records records = null;
		boolean setsFound = false;
		MYSQLInstance instance = null;

		try {
			instance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetByPK(new UUID(stateId.getInstanceId()));
		} catch (OMException e) {
			throw new WebException(strings[12], e);
		} catch (OMNotFoundException e) {
			throw new WebException(strings[14], e);
		}
		try {
			records = PeerClientFactory.getPeerClientFactory()
					.getSetPeerClient()
					.doGetAllHost(this.host, 0, Integer.MAX_VALUE);
			setsFound = true;
		} catch (OMException e) {
			throw new WebException(strings[13], e);
		} catch (OMNotFoundException e) {
			setsFound = false;
		}

		if (setsFound) {
			int i = 0;
			do {
				if (i >= records.getTotalRecordsAvailable()) {
					break;
				}
				Set set = (Set) records.elementAt(i);
				// A user for whom isCPUser is true is shown only sets that do not use encryption;
				// other users see every set.
				if (this.user.isCPUser()) {
					if (!set.isUsingEncryption()) {
						addSetItem(tree, set, instance, true);
					}
				} else {
					addSetItem(tree, set, instance, true);
				}
				i++;
				if (guard) {
					break;
				}
			} while (true);
		}

		return tree;
	}

	/**
	 * Lists the incrementals matching the instance and set taken from the state and the current
	 * host, and adds one expandable item each.
	 */
	public Tree buildIncrementalTree(String state) throws WebException {
		boolean guard = sharedFlag;
		Tree tree = new Tree(state);
		StateIdentifier stateId = parseState(state);
		long setId = stateId.getSetId();
		UUID mysqlInstanceId = new UUID(stateId.getInstanceId());

		// Lookup Incrementals
		Records records = null;
		boolean incrementalsFound = false;

		try {
			// Both the instance UUID and the host UUID are passed as their most and least
			// significant 64-bit halves, followed by the set id and an unbounded range.
			records = PeerClientFactory.getPeerClientFactory()
					.getMYSQLIncrementalPeerClient()
					.doGetAllByInstanceHostSet(mysqlInstanceId.getMostSignificantBits(),
							mysqlInstanceId.getLeastSignificantBits(),
							this.host.getHostID().getMostSignificantBits(),
							this.host.getHostID().getLeastSignificantBits(), setId, 0,
							Integer.MAX_VALUE);
			incrementalsFound = true;
		} catch (OMException e) {
			throw new WebException(strings[7], e);
		} catch (OMNotFoundException e) {
			incrementalsFound = false;
		}

		// If Incrementals found build tree of all Incrementals associated with
		// this Set
		if (incrementalsFound) {
			int i = 0;
			do {
				if (i >= records.getTotalRecordsAvailable()) {
					break;
				}
				MYSQLIncremental incremental = (MYSQLIncremental) records.elementAt(i);
				// Each item uses the instance attached to its own incremental record, not the UUID
				// parsed from the state.
				MYSQLInstance instance = incremental.getMysqlInstance();
				addIncrementalItem(tree, setId, instance, incremental, true);
				i++;
				if (guard) {
					break;
				}
			} while (true);
		}

		return tree;
	}

	/**
	 * Builds tree items from the elements of the given document.
	 *
	 * @param flatten
	 *            if 1, the created items are marked as recovery items.
	 * @return the tree, or null when no document is given
	 */
	public Tree buildXmlTree(Document xmlDoc, String state, int flatten) throws WebException {
		boolean guard = sharedFlag;
		StateIdentifier stateIdentifier = parseState(state);
		NodeList nodeList = null;
		boolean hasBackupSets = false;
		boolean showAllSets = false;
		Tree tree = new Tree(state);
		if (xmlDoc == null) {
			return null;
		}
		// normalize merges adjacent text nodes, so the title element's first child holds the whole
		// title text read below.
		xmlDoc.getDocumentElement().normalize();

		// Show all Backup Sets
		if (stateIdentifier.getRecordIndex() == -1) {
			nodeList = xmlDoc.getElementsByTagName(strings[9]);
			if (nodeList.getLength() > 0) {
				// hasBackupSets is true only at the top level with at least one element, so only
				// set items become expandable; items inside a set stay leaves.
				hasBackupSets = true;
			}
			showAllSets = true;
		} else {
			// Show only Nodes in Backup Set
			Node node = xmlDoc.getElementsByTagName(strings[9]).item((int) stateIdentifier.getRecordIndex());
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				nodeList = ((Element) node).getElementsByTagName(strings[11]);
			}
		}

		int i = 0;
		do {
			if (i >= nodeList.getLength()) {
				break;
			}
			Node nNode = nodeList.item(i);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) nNode;
				// The title is the value of the first text child of the first strings[10] element;
				// it is XML-escaped here and HTML-escaped again in addRecoveryPointItem.
				String title = element.getElementsByTagName(strings[10]).item(0).getChildNodes().item(0).getNodeValue();
				title = StringEscapeUtils.escapeXml(title);
				// At the top level the position becomes the backup id with record id -1; inside a
				// set the record index is the backup id and the position is the record id. For
				// example, index 2 means the third set, and its first node gets backupId 2 and
				// recordId 0.
				if (showAllSets) {
					addRecoveryPointItem(stateIdentifier, tree,
							Long.valueOf(i), Long.valueOf(-1L),
							title, hasBackupSets, flatten);
					// With sharedFlag set, a second item is added using the current record index
					// and the position, and then the loop stops.
					if (guard) {
						addRecoveryPointItem(stateIdentifier, tree, stateIdentifier.getRecordIndex(), Long.valueOf(i), title, hasBackupSets, flatten);
					}
				} else {
					addRecoveryPointItem(stateIdentifier, tree, stateIdentifier.getRecordIndex(), Long.valueOf(i), title, hasBackupSets, flatten);
				}
			}
			i++;
			if (guard) {
				break;
			}
		} while (true);

		return tree;
	}

	/**
	 * The link keeps the set, instance and incremental of the current state and adds backupId and
	 * recordId. recordId must not be null, because the comparison with -1 unboxes it.
	 */
	protected void addRecoveryPointItem(StateIdentifier state,
			TreeItemContainer container, Long backupId, Long recordId,
			String value, boolean expandTree, int flatten) {
		boolean guard = sharedFlag;
		String idState = buildLink(state.getSetId(), state.getInstanceId(),
				Long.valueOf(state.getIncrementalId()), backupId, recordId);

		TreeItem item = new TreeItem(idState, StringEscapeUtils.escapeHtml(value));

		// Record id -1 marks a backup-set item, which gets the set image; any other value gets the
		// point image.
		if (recordId == -1) {
			item.setImageAttribute(imageBackupSet);
			if (guard) {
				item.setImageAttribute(imageBackupPoint);
			}
		} else {
			item.setImageAttribute(imageBackupPoint);
		}

		if (expandTree) {
			item.addAttribute(attrExpandable);
			if (guard) {
				item.addAttribute(attrLeaf);
			}
		} else {
			item.addAttribute(attrLeaf);
		}

		// Only flatten equal to 1 marks the item for recovery; every other value leaves it
		// unmarked.
		if (flatten == 1) {
			item.addAttribute(attrRecovery);
		}

		container.addChild(item);
	}

	/**
	 * The item is expandable only when the incremental count for this instance, host and set is
	 * above zero. Its label is strings[15] followed by the set id, and the set id is also stored
	 * as user data under strings[16].
	 */
	protected void addSetItem(TreeItemContainer container, Set set, MYSQLInstance instance, boolean isAppend) throws WebException {
		boolean guard = sharedFlag;
		boolean incrementalsFound = false;
		StateIdentifier identfier = new StateIdentifier();

		try {
			long count = PeerClientFactory.getPeerClientFactory()
					.getMYSQLIncrementalPeerClient()
					.doGetCountByInstanceHostSet(instance, this.host, set, 0, Integer.MAX_VALUE);
			if (count > 0) {
				incrementalsFound = true;
			}
		} catch (OMException e) {
			throw new WebException(strings[7], e);
		}

		identfier.setState(instance.getMysqlInstanceID().toString(), set.getSetID(), -1L, -1L, -1L);
		TreeItem setItem = new TreeItem(identfier.toLink(), strings[15] + set.getSetID());
		if (incrementalsFound) {
			setItem.addAttribute(attrExpandable);
			setItem.addUserData(strings[3], "");
			if (guard) {
				setItem.addAttribute(attrLeaf);
				setItem.addUserData(strings[3], "");

			}
		} else {
			setItem.addAttribute(attrLeaf);
			setItem.addUserData(strings[3], "");
		}
		setItem.setImageAttribute(imageSet);
		setItem.addAttribute(attrSelectable);
		setItem.addUserData(strings[16], set.getSetID());
		container.addChild(setItem);
		// When ScreenCounter.counter is nonzero, the inherited flag is set to the opposite of the
		// value read on entry. This changes how later items and later builder calls behave.
		if (ScreenCounter.counter != 0) {
			sharedFlag = !guard;
		}
	}

	protected void addInstanceItem(TreeItemContainer container,
			MYSQLInstance instance, boolean isAppend) throws WebException {
		StateIdentifier identfier = new StateIdentifier();
		boolean setsFound = false;

		// Lookup Sets
		try {
			// The returned records are not kept; the call only tests whether the host has any set.
			// Because sets are looked up per host and not per instance, every instance of a host
			// with sets becomes expandable.
			PeerClientFactory.getPeerClientFactory()
					.getSetPeerClient()
					.doGetAllHost(this.host, 0, Integer.MAX_VALUE);
			setsFound = true;
		} catch (OMException e) {
			throw new WebException(strings[13], e);
		} catch (OMNotFoundException e) {
			setsFound = false;

		}

		identfier.setState(instance.getMysqlInstanceID().toString(), -1L, -1L, -1L, -1L);
		TreeItem instanceItem = new TreeItem(identfier.toLink(), StringEscapeUtils.escapeHtml(instance.getDescription()));

		// If Backup Sets exist, then set Tree Item structure to expandable
		if (setsFound) {
			instanceItem.addUserData(strings[3], "");
			instanceItem.addAttribute(attrExpandable);
			// This reads sharedFlag directly at this point rather than from a copy taken on entry.
			if (sharedFlag) {
				instanceItem.addAttribute(attrLeaf);
				instanceItem.addUserData(strings[3], "");
			}

		} else {
			instanceItem.addAttribute(attrLeaf);
			instanceItem.addUserData(strings[3], "");
		}
		instanceItem.setImageAttribute(imageInstance);
		instanceItem.addAttribute(attrSelectable);

		container.addChild(instanceItem);

	}

	/**
	 * Builds an always-expandable item labelled with the incremental id, then strings[0], then its
	 * creation time. The id is stored under strings[4] and the other user-data keys are set to
	 * empty values.
	 */
	protected void addIncrementalItem(TreeItemContainer container, long setId, MYSQLInstance instance, MYSQLIncremental incremental, boolean isAppend) throws WebException {
		boolean guard = sharedFlag;
		StateIdentifier xState = new StateIdentifier();
		// FastDateFormat.getInstance returns a cached, thread-safe formatter for the pattern in
		// strings[5] with the JVM default time zone and locale.
		FastDateFormat fdf = FastDateFormat.getInstance(strings[5], TimeZone.getDefault(), Locale.getDefault());

		xState.setState(instance.getMysqlInstanceID().toString(), setId, incremental.getIncremental().getIncrementalID(), -1L, -1L);
		StringBuffer temp = new StringBuffer();
		temp.append("");
		temp.append(incremental.getIncremental().getIncrementalID());
		temp.append(strings[0]);
		temp.append(fdf.format(incremental.getIncremental().getTimeIncrementalCreated()));
		TreeItem incItem = new TreeItem(xState.toLink(), temp.toString());
		incItem.addAttribute(attrExpandable);

		incItem.setImageAttribute(imageIncremental);
		incItem.addUserData(strings[4], incremental.getIncremental().getIncrementalID());
		incItem.addUserData(strings[6], "");
		incItem.addUserData(strings[3], "");
		incItem.addUserData(strings[2], "");
		incItem.addUserData(strings[1], "");
		container.addChild(incItem);
		// While the flag is set, each incremental item raises ScreenCounter.counter by one; once
		// that counter is nonzero, addSetItem starts flipping sharedFlag.
		if (guard) {
			int count = ScreenCounter.counter;
			count += 1;
			ScreenCounter.counter = count;
		}
	}
}
