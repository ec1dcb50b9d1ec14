/*
 * A Vector holding one page of query results plus a separately set total for the whole query; the
 * total starts at 0 and is never derived from the page's own size.
 */
package com.dalralin.util.om;

import java.util.Vector;

/**
 * One page of records read from the object model, with the number of records that the whole query holds.
 */
public class Records<E> extends Vector<E> {
	private static final long serialVersionUID = 1L;

	private int totalRecordsAvailable;

	public Records() {
		super();
	}

	public Records(int initialCapacity) {
		super(initialCapacity);
	}

	public int getTotalRecordsAvailable() {
		return totalRecordsAvailable;
	}

	public void setTotalRecordsAvailable(int totalRecordsAvailable) {
		this.totalRecordsAvailable = totalRecordsAvailable;
	}
}
