/*
 * Contract for error codes: each gives a number, a short prefix, the combined string used as the
 * registry key, a description and the HTTP status it maps to.
 */
package com.zoho.queue.shaded.common.exception;

import com.zoho.queue.shaded.common.util.HttpConstants;

/**
 * An error code: a number with a short code prefix, rendered together as in "G1103".
 */
public interface ErrorCode {

	String getDescription();

	int getErrorCode();

	String getErrorCodeAsString();

	String getShortCode();

	/**
	 * Whether the stack trace of an exception with this code is cut short when reported.
	 */
	boolean isTruncateTrace();

	HttpConstants.HttpStatusCode getStatusCode();
}
