/*
 * Static lookup from an error code's string to every ErrorCode that renders as it, filled as the
 * error-code enums load.
 */
package com.zoho.queue.shaded.common.exception;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every error code, by its string form. Enums register each constant while they initialize; a
 * number may be shared by several constants, so each string keeps all of them.
 */
public class ErrorCodeRegistry {

	private static final Map<String, List<ErrorCode>> CODE_VS_ERROR_CODES = new ConcurrentHashMap<>();

	public static void registerErrorCode(ErrorCode errorCode) {
		CODE_VS_ERROR_CODES.computeIfAbsent(errorCode.getErrorCodeAsString(), k -> new ArrayList<>()).add(errorCode);
	}

	public static List<ErrorCode> getErrorCodes(String errorCodeAsString) {
		// An unknown string gives a fresh empty list, not null, and adding to that list changes
		// nothing in the registry.
		return CODE_VS_ERROR_CODES.getOrDefault(errorCodeAsString, new ArrayList<>());
	}
}
