/*
 * Accepts every host name for every session, so whether a peer is accepted depends only on the
 * certificate checks of the trust managers.
 */
package com.dalralin.util.xmlrpc;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Host name check of the cluster's HTTPS connections. The peers are known by their keys, which the trust
 * managers of the RPC clients check, not by host names, so every host name passes here.
 */
public class HttpsHostnameVerifier implements HostnameVerifier {
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
