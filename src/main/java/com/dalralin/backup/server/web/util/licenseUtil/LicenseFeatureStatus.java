/*
 * Holds one feature's licensed limit and its current usage, and reports whether usage goes over
 * the limit. The feature code is fixed at construction, while value and used can be set later.
 * Naming, boolean checks and value formatting are delegated to Feature, and toString joins those
 * results with three labels.
 */
package com.dalralin.backup.server.web.util.licenseUtil;

import com.dalralin.util.key.Feature;

import java.io.Serializable;

public class LicenseFeatureStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	long feature;
	long value;
	long used;
	/**
	 * Labels that toString places between the name, the usage and the limit.
	 */
	private static final String[] LABELS;

	static {
		String[] decodedStrings = new String[3];
		decodedStrings[0] = decode("");
		decodedStrings[1] = decode("");
		decodedStrings[2] = decode("");
		LABELS = decodedStrings;
	}

	// Strings are stored XOR-encoded with a five-character key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 99;
					break;
				case 1:
					key = 125;
					break;
				case 2:
					key = 29;
					break;
				case 3:
					key = 102;
					break;
				default:
					key = 34;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public LicenseFeatureStatus(long feature) {
		this.feature = feature;
	}

	public LicenseFeatureStatus(long feature, long value, long used) {
		this(feature);
		setValue(value);
		setUsed(used);
	}

	public long getUsed() {
		return used;
	}

	public void setUsed(long used) {
		this.used = used;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public long getFeature() {
		return feature;
	}

	/**
	 * Usage must be strictly greater than the limit: with value 10, used 10 is OK and used 11
	 * exceeds. An unlimited value never exceeds.
	 */
	public boolean isExceeded() {
		return !isUnlimited() && used > value;
	}

	/**
	 * Only the exact value 4294967295 (2^32 − 1) counts as unlimited.
	 */
	public boolean isUnlimited() {
		return ((value == 4294967295L));
	}

	public boolean isBoolean() {
		return Feature.isBooleanFeature(feature);
	}

	public boolean isOK() {
		return !isExceeded();
	}

	public String getName() {
		return Feature.featureToString(feature);
	}

	public String getValueAsString() {
		return Feature.valueToString(feature, value);
	}

	@Override
	public String toString() {
		// Array order differs from output order: index 1 precedes the name, index 0 the usage, and
		// index 2 the formatted limit.
		return super.toString() + "" + LABELS[1] + getName() + LABELS[0] + getUsed() + LABELS[2] + getValueAsString() + "";
	}
}
