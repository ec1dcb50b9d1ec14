/*
 * Holds rows in the order added; getRows returns the live list, not a copy.
 */
package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A file grid (rows of cells) sent to the page as XML.
 */
public class Grid implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<GridRow> rows = new ArrayList<GridRow>();

	public void addRow(GridRow row) {
		rows.add(row);
	}

	public List<GridRow> getRows() {
		return rows;
	}
}
