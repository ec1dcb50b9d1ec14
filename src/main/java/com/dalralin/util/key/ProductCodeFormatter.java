package com.dalralin.util.key;

/** Shows a product code. */
public class ProductCodeFormatter {
	/**
	 * Shows the code as plain decimal digits; for example, 42 becomes "42".
	 */
	public static String format(long productCode) {
		return Long.toString(productCode);
	}
}
