/*
 * The top of a tree or branch: it holds child TreeItems in insertion order under its id and shares
 * addChild with TreeItem through TreeItemContainer, so building code adds to either the same way.
 */
package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A browser tree (or one branch of it, named by its id) sent to the page as XML.
 */
public class Tree implements TreeItemContainer, Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final List<TreeItem> children = new ArrayList<TreeItem>();

	public Tree(String id) {
		this.id = id;
	}

	public void addChild(TreeItem item) {
		children.add(item);
	}

	public String getId() {
		return id;
	}

	public List<TreeItem> getChildren() {
		return children;
	}
}
