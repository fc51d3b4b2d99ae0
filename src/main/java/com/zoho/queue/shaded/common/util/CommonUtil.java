/*
 * Reads a flag from a loosely typed map, whose values may be booleans or text.
 */
package com.zoho.queue.shaded.common.util;

import java.util.Map;

public class CommonUtil {

	/**
	 * An absent key gives the default; any other value is true only when it reads "true", in any
	 * case.
	 */
	public static boolean getBooleanValue(Map<String, ?> map, String key, boolean defaultValue) {
		Object value = map.get(key);
		if (value == null) {
			return defaultValue;
		}
		// " TRUE " passes after the trim, while "yes" or 1 give false.
		return Boolean.parseBoolean(value.toString().trim());
	}
}
