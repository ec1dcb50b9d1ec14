/*
 * Lets tree-building code add children to a Tree or a TreeItem alike.
 */
package com.dalralin.util.web.util.xml;

/**
 * A tree or tree item that holds child items.
 */
public interface TreeItemContainer {
	void addChild(TreeItem item);
}
