/*
 * Accepts a multi-line option value only when the parent validator accepts it and CertificateUtil
 * can parse it as an X.509 certificate; a parse failure records a fixed error message that is
 * built once at class load.
 */
package com.dalralin.backup.server.properties.validation;

import com.dalralin.util.CertificateUtil;

import java.security.cert.CertificateException;

public class X509CertificateConfigOptionValidator extends MultiLineConfigOptionValidator {
	private static final long serialVersionUID = 1L;
	private static final String invalidCertificateMessage;
	
	@Override
	public boolean isValidValue(String value,long config_option_id,long host_id)
	{
		// The parent check runs first, so if it rejects the value, its own error message stands
		// and no parsing is tried.
		if(!super.isValidValue(value, config_option_id, host_id)) {
			return false;
		}
		try {
			CertificateUtil.parseX509Certificate(value);
			return true;
		} catch (CertificateException e) {
			setErrorMessage(invalidCertificateMessage);
			return false;
		}
	}
	static{
		invalidCertificateMessage=decode("");
	}
	// removes the XOR mask the value is stored with
	private static String decode(String encoded) {
		char []array=encoded.toCharArray();
		for(int i=0 ; i<array.length ; ++i) {
			int val=array[i];
			// Each character uses the key for its position modulo 5, e.g. position 6 gives 6 % 5 =
			// 1 and takes key 80.
			switch(i%5){
				case 0:array[i]=(char)(val^22);break;
				case 1:array[i]=(char)(val^80);break;
				case 2:array[i]=(char)(val^112);break;
				case 3:array[i]=(char)(val^41);break;
				default:array[i]=(char)(val^79);break;
			}
		}

		return new String(array).intern();
	}
}
