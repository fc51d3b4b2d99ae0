/*
 * Integer parsing that accepts padding, e.g. " 42 " gives 42.
 */
package com.zoho.queue.shaded.common.util;

public class NumberUtil {

	/**
	 * Surrounding white space is ignored; anything else that is not a number throws
	 * NumberFormatException.
	 */
	public static int parseInt(String value) {
		return Integer.parseInt(value.trim());
	}
}
