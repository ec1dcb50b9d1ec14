/*
 * Implemented by SelectOption, which adds a selected flag.
 */
package com.dalralin.util.web.util;

/**
 * Something that can be offered in a select box: its value and the label shown for it.
 */
public interface Option {
	String getValue();

	String getLabel();
}
