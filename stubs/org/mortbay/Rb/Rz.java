package org.mortbay.Rb;

import org.mortbay.http.ResourceCache;

/**
 * Stand-in for a renamed embedded web server class: the static resource settings shared by the
 * contexts (base directory, cache size). Hands on to Jetty 5.1 org.mortbay.http.ResourceCache.
 */
public class Rz extends ResourceCache {

	public void Ra(String resourceBase) {
		setResourceBase(resourceBase);
	}

	public void Ra(int maxCacheSize) {
		setMaxCacheSize(maxCacheSize);
	}
}
