/*
 * String helpers: a shared comma Splitter, joining values with a separator, and null-or-empty
 * checks.
 */
package com.zoho.queue.shaded.common.util;

import com.zoho.queue.shaded.com.google.common.base.Splitter;

public class StringUtil {

	/**
	 * Splits on every comma, keeping blanks and white space as they are.
	 */
	public static final Splitter COMMA_SPLITTER = Splitter.on(',');

	/**
	 * For example, combineStrings("_", "a", 1, null) gives "a_1_null".
	 */
	public static String combineStrings(String separator, Object... values) {
		StringBuilder builder = new StringBuilder();
		// With no values the result is empty, and the separator goes only between values, never at
		// either end.
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(values[i]);
		}
		return builder.toString();
	}

	public static boolean isEmpty(String value) {
		// A blank string such as " " does not count as empty here.
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}
}
