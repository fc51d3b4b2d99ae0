/*
 * Keyed rate limiting for log lines, so a caller logs a given message at most once per window,
 * plus a wrapper that decodes bytes only when printed.
 */
package com.zoho.queue.shaded.common.util.logging;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerUtil {

	private static final Map<String, Long> KEY_VS_LAST_LOG_TIME = new ConcurrentHashMap<>();

	/**
	 * True at most once per window for each key, and only when the logger logs at that level.
	 */
	public static boolean isLogNeededNow(String key, Logger logger, Level level, long windowMillis) {
		if (!logger.isLoggable(level)) {
			return false;
		}
		long now = System.currentTimeMillis();
		boolean[] needed = {false};
		// compute runs atomically per key, so concurrent callers in the same window see only one
		// true.
		KEY_VS_LAST_LOG_TIME.compute(key, (k, lastLogTime) -> {
			// Example: with a 60000 ms window, calls at 0, 30000 and 60000 ms give true, false and
			// true; a false call does not move the window.
			if (lastLogTime == null || now - lastLogTime >= windowMillis) {
				needed[0] = true;
				return now;
			}
			return lastLogTime;
		});
		return needed[0];
	}

	/**
	 * Defers decoding the bytes as UTF-8 text until a log line actually prints it.
	 */
	public static class StringByteArrayWrapper {
		private final byte[] bytes;

		public StringByteArrayWrapper(byte[] bytes) {
			this.bytes = bytes;
		}

		@Override
		public String toString() {
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}
}
