/*
 * An XmlRpcClient whose execute refuses every call with an XmlRpcException naming the label while
 * enabled is false; a new client starts enabled with an empty label.
 */
package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;

/**
 * An XML-RPC client (over the JDK's HTTP connection) with a label for the logs, that refuses calls while
 * it is disabled.
 */
public class XmlRpcSun extends XmlRpcClient {
	private String label = "";
	private boolean enabled = true;

	public void setLabel(String label) {
		this.label = label;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public Object execute(XmlRpcRequest request) throws XmlRpcException {
		// Checked before the parent sends anything, so a disabled client makes no request.
		if (!enabled) {
			throw new XmlRpcException("RPC client " + label + " is disabled");
		}
		return super.execute(request);
	}
}
