/*
 * Checked exception that pairs a message and cause with an ErrorCode and a flag for cutting its
 * trace when it is reported. The nested LogErrorCodes enum supplies the "L" codes and registers
 * each one with ErrorCodeRegistry as it loads, so they can be looked up by a string such as "L5".
 * Every constructor funnels into the four-argument one, which alone sets the fields.
 */
package com.zoho.queue.shaded.common.exception;

import com.zoho.queue.shaded.common.util.HttpConstants;

/**
 * Checked failure carrying an ErrorCode. Subclasses pass their own error-code enums.
 */
public class LogException extends Exception {

	/**
	 * Each constant renders as "L" followed by its number, e.g. REGEX_NOT_MATCHED (2) becomes "L2".
	 */
	public static enum LogErrorCodes implements ErrorCode {
		SUCCESS(0),
		FAILURE(1),
		REGEX_NOT_MATCHED(2),
		INVALID_FIELD_VALUE(3),
		DATA_NOT_FOUND(4),
		INVALID_DATE_FORMAT(5),
		;

		private static final String SHORT_CODE = "L";
		private final int errorCode;

		/**
		 * No constant truncates its trace or names a status code.
		 */
		LogErrorCodes(int errorcode) {
			this.errorCode = errorcode;
			// This runs once per constant during enum initialization, so all six are registered as
			// soon as LogErrorCodes is first used.
			ErrorCodeRegistry.registerErrorCode(this);
		}

		@Override
		public String getDescription() {
			// The constant's name doubles as its description, e.g. "INVALID_DATE_FORMAT".
			return name();
		}

		@Override
		public int getErrorCode() {
			return errorCode;
		}

		@Override
		public String getErrorCodeAsString() {
			return SHORT_CODE + errorCode;
		}

		@Override
		public String getShortCode() {
			return SHORT_CODE;
		}

		@Override
		public boolean isTruncateTrace() {
			return false;
		}

		@Override
		public HttpConstants.HttpStatusCode getStatusCode() {
			return HttpConstants.HttpStatusCode.NEUTRAL_STATUS_CODE;
		}
	}

	private final ErrorCode errorCode;
	private final boolean isTruncated;

	/**
	 * Constructors without isTruncated take it from the error code's isTruncateTrace.
	 */
	public LogException(ErrorCode errCode, String message) {
		this(errCode, message, null, errCode.isTruncateTrace());
	}

	public LogException(ErrorCode errCode, String message, boolean isTruncated) {
		this(errCode, message, null, isTruncated);
	}

	public LogException(ErrorCode errCode, String message, Throwable cause) {
		this(errCode, message, cause, errCode.isTruncateTrace());
	}

	public LogException(ErrorCode errCode, String message, Throwable cause, boolean isTruncated) {
		super(message, cause);
		this.errorCode = errCode;
		this.isTruncated = isTruncated;
	}

	public LogException(ErrorCode errCode, Throwable cause) {
		this(errCode, cause, errCode.isTruncateTrace());
	}

	public LogException(ErrorCode errCode, Throwable cause, boolean isTruncated) {
		// A null cause leaves the message null instead of throwing; otherwise the cause's message
		// is reused as this one's.
		this(errCode, cause == null ? null : cause.getMessage(), cause, isTruncated);
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public boolean isTruncated() {
		return isTruncated;
	}
}
