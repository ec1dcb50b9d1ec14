/*
 * An immutable id and value pair, with static helpers that decide how a value is shown. The three
 * listed ids print as "on" or "off"; any other id prints its number, except that the value
 * 4294967295 is shown as "unlimited".
 */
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

	/** The switches among the features: the control-panel module, the MySQL module and the special feature. */
	public static boolean isBooleanFeature(long featureId) {
		return featureId == 3974883049L || featureId == 3974883050L || featureId == 3974883054L;
	}

	public static String featureToString(long featureId) {
		return "feature " + featureId;
	}

	public static String valueToString(long featureId, long value) {
		if (isBooleanFeature(featureId)) {
			// Any non-zero value counts as on, the same rule that getValueAsBoolean uses.
			return value != 0 ? "on" : "off";
		}
		return value == 4294967295L ? "unlimited" : Long.toString(value);
	}
}
