/*
 * A fixed value and label with a mutable selected flag that starts false; the int constructor
 * stores the number as decimal text, so it matches what setSelected(int) on the box compares
 * against.
 */
package com.dalralin.util.web.util;

import java.io.Serializable;

/**
 * One choice of a SelectBox.
 */
public class SelectOption implements Option, Serializable {
	private static final long serialVersionUID = 1L;

	private final String value;
	private final String label;
	private boolean selected;

	public SelectOption(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public SelectOption(int value, String label) {
		this(Integer.toString(value), label);
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
