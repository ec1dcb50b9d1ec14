/*
 * A plain ArrayList of Feature with its own serialVersionUID and no added behaviour.
 */
package com.dalralin.util.key;

import java.util.ArrayList;

/** The features of a pooled licence that are reported to the licence server. */
public class PooledLicenseFeatureList extends ArrayList<Feature> {
	private static final long serialVersionUID = 1L;
}
