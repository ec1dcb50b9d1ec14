/*
 * Customizes XML-RPC serialization for the clients built in RpcClients. Records values go through
 * Java serialization, which is allowed only when the stream config has extensions enabled. Long
 * values are written as doubles when extensions are off. Every other value falls back to the
 * library's default type lookup.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.om.Records;

import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcExtensionException;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.serializer.DoubleSerializer;
import org.apache.xmlrpc.serializer.SerializableSerializer;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.xml.sax.SAXException;

public class RecordTypeFactory extends TypeFactoryImpl {
	/**
	 * Message carried by the XmlRpcExtensionException raised when a Records value must be sent
	 * without extensions.
	 */
	private static final String extensionError;

	// The message is kept XOR-masked and unmasked once when the class loads.
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? 0x61
					: ((i % 5 == 1) ? 0x58 : ((i % 5 == 2) ? 0x55
							: ((i % 5 == 3) ? 0x25 : 0x29)))));
		}
		extensionError = new String(chars).intern();
	}

	public RecordTypeFactory(XmlRpcController pController) {
		super(pController);
	}

	@Override
	public TypeSerializer getSerializer(XmlRpcStreamConfig pConfig, Object pObject)
			throws SAXException {
		if ((pObject != null) && (pObject instanceof Records)) {
			if (pConfig.isEnabledForExtensions()) {
				return new SerializableSerializer();
			} else {
				// getSerializer may only throw SAXException, so the extension error is wrapped and
				// reaches the caller as its cause.
				throw new SAXException(new XmlRpcExtensionException(extensionError));
			}
		} else if ((pObject != null) && (pObject instanceof Long) && !pConfig.isEnabledForExtensions()) {
			// Plain XML-RPC has no 64-bit integer type, so a Long becomes a double; magnitudes
			// above 2^53 cannot all be represented exactly.
			return new DoubleSerializer();
		}
		return super.getSerializer(pConfig, pObject);
	}

}
