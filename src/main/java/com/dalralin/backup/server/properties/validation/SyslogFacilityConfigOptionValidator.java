/*
 * Supplies the fixed set of choices for a predefined-string config option: it reports option type
 * 7 and offers FACILITIES as the values to show, with every string built at class load by passing
 * it through toChars and then decode.
 */
package com.dalralin.backup.server.properties.validation;

public class SyslogFacilityConfigOptionValidator extends PredefinedStringConfigOptionValidator {
	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_FACILITY=decode(toChars(""));
	/**
	 * Twenty entries, with DEFAULT_FACILITY at index 17; it is declared above, so it is already
	 * set when this array is built.
	 */
	public static final String []FACILITIES = new String []{
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		DEFAULT_FACILITY,
		decode(toChars("")),
		decode(toChars(""))
	};
	
	@Override
	public int getConfigOptionType() {
		return 7;
	}

	@Override
	public String[] getPossibleDisplayValues() {
		return FACILITIES;
	}
	// a single-character value carries an extra mask on its character
	private static char []toChars(String encoded) {
		char []array=encoded.toCharArray();
		if(array.length == 1) {
			// Together with the position-0 key in decode, a one-character value is XORed with 8
			// and then 19, a net mask of 27.
			array[0]^=8;
		}
		return array;
	}
	// removes the XOR mask the values are stored with
	private static String decode(char []array) {
		for(int i=0 ; i<array.length ; ++i) {
			int val=array[i];
			switch(i%5){
				case 0:array[i]=(char)(val^19);break;
				case 1:array[i]=(char)(val^71);break;
				case 2:array[i]=(char)(val^39);break;
				case 3:array[i]=(char)(val^70);break;
				default:array[i]=(char)(val^8);break;
			}
		}

		return new String(array).intern();
	}
}
