/*
 * Keeps its options in insertion order, or at a given index, and hands out the live list.
 * setSelected only ever sets flags: it marks every option whose value equals the given text and
 * never clears earlier choices, so several options can end up selected.
 */
package com.dalralin.util.web.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of choices for a form, with the chosen ones marked.
 */
public class SelectBox implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<SelectOption> options = new ArrayList<SelectOption>();

	public SelectBox(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void add(SelectOption option) {
		options.add(option);
	}

	public void add(int index, SelectOption option) {
		options.add(index, option);
	}

	public List<SelectOption> getOptions() {
		return options;
	}

	/** Marks the options with this value as chosen. */
	public void setSelected(String value) {
		for (SelectOption option : options) {
			if (option.getValue() != null && option.getValue().equals(value)) {
				option.setSelected(true);
			}
		}
	}

	public void setSelected(int value) {
		setSelected(Integer.toString(value));
	}
}
