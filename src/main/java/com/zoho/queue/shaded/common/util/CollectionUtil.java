/*
 * Collection checks that tolerate null, plus a one-element list factory; isNotEmpty treats null
 * like an empty collection.
 */
package com.zoho.queue.shaded.common.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CollectionUtil {

	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	/**
	 * An immutable list of the one element.
	 */
	public static <T> List<T> singleElementList(T element) {
		return Collections.singletonList(element);
	}
}
