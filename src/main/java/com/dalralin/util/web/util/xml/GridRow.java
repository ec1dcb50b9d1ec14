/*
 * A row with an id, cells kept in the order added and user data in a LinkedHashMap, so entries
 * keep insertion order and a repeated name replaces its value in place. The getters hand out the
 * live collections.
 */
package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a Grid: its id, its cells and the user data the page reads back.
 */
public class GridRow implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final List<Object> cells = new ArrayList<Object>();
	private final Map<String, Object> userData = new LinkedHashMap<String, Object>();

	public GridRow(String id) {
		this.id = id;
	}

	public void addCell(Object cell) {
		cells.add(cell);
	}

	public void addUserData(String name, Object value) {
		userData.put(name, value);
	}

	public String getId() {
		return id;
	}

	public List<Object> getCells() {
		return cells;
	}

	public Map<String, Object> getUserData() {
		return userData;
	}
}
