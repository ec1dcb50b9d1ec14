package com.dalralin.util.key;

import java.io.Serializable;

/** One licensed feature: a count, a size, or a switch (non-zero is on). */
public class Feature implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long id;
	private final long value;

	public Feature(long id, long value) {
		this.id = id;
		this.value = value;
	}

	public long getId() {
		return id;
	}

	public long getValue() {
		return value;
	}

	public boolean getValueAsBoolean() {
		return value != 0;
	}
}
