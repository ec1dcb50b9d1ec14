/*
 * A node with a fixed id and text, an ordered list of attribute names, one optional image
 * attribute, ordered user data and its own children, so items nest to any depth. Everything is
 * built by add and set calls, and the getters hand out the live collections rather than copies.
 */
package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One item of a browser tree: its id, its text, its attributes (such as expandable or selectable), its
 * image and the user data the page reads back.
 */
public class TreeItem implements TreeItemContainer, Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String text;
	private final List<String> attributes = new ArrayList<String>();
	/**
	 * The only field that can stay null; it is set only by setImageAttribute.
	 */
	private String imageAttribute;
	private final Map<String, Object> userData = new LinkedHashMap<String, Object>();
	private final List<TreeItem> children = new ArrayList<TreeItem>();

	public TreeItem(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public void addAttribute(String attribute) {
		attributes.add(attribute);
	}

	public void setImageAttribute(String imageAttribute) {
		this.imageAttribute = imageAttribute;
	}

	/**
	 * A repeated name replaces the value but keeps its first position.
	 */
	public void addUserData(String name, Object value) {
		userData.put(name, value);
	}

	public void addChild(TreeItem item) {
		children.add(item);
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public List<String> getAttributes() {
		return attributes;
	}

	public String getImageAttribute() {
		return imageAttribute;
	}

	public Map<String, Object> getUserData() {
		return userData;
	}

	public List<TreeItem> getChildren() {
		return children;
	}
}
