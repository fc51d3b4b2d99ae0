/*
 * Holder for the HTTP status names that error codes map to.
 */
package com.zoho.queue.shaded.common.util;

public class HttpConstants {

	/**
	 * The HTTP status an error maps to. NEUTRAL_STATUS_CODE names none, leaving the choice to the
	 * caller.
	 */
	public enum HttpStatusCode {
		NEUTRAL_STATUS_CODE
	}
}
