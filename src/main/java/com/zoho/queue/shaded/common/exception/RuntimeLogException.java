/*
 * Unchecked exception that carries an ErrorCode next to its message and cause, read back through
 * getErrorCode.
 */
package com.zoho.queue.shaded.common.exception;

/**
 * Unchecked counterpart of LogException, for failures that cannot be declared, such as in a static
 * initializer.
 */
public class RuntimeLogException extends RuntimeException {

	private final ErrorCode errorCode;

	public RuntimeLogException(ErrorCode errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
