/*
 * Wraps the text handed to a Pattern matcher and checks the clock on every charAt. Once the
 * deadline set at construction has passed, the next character read throws IllegalStateException,
 * naming the pattern and the input length.
 */
package com.zoho.queue.shaded.common.regex;

import java.util.regex.Pattern;

/**
 * Input for a regex match that stops the match once its time is up: every character read after the
 * deadline throws, so a runaway pattern ends instead of running on.
 */
public class TimeOutCharSequence implements CharSequence {

	private final CharSequence input;
	private final long deadline;
	private final Pattern pattern;

	public TimeOutCharSequence(CharSequence input, long timeOutMillis, Pattern pattern) {
		this.input = input;
		// The clock starts here and not when matching begins, so an instance made long before its
		// match, or used again later, fails at once.
		this.deadline = System.currentTimeMillis() + timeOutMillis;
		this.pattern = pattern;
	}

	@Override
	public char charAt(int index) {
		if (System.currentTimeMillis() > deadline) {
			throw new IllegalStateException("Regex " + pattern.pattern() + " timed out on input of length " + input.length());
		}
		// length, subSequence and toString pass through without the check, so only character reads
		// end the match.
		return input.charAt(index);
	}

	@Override
	public int length() {
		return input.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return input.subSequence(start, end);
	}

	@Override
	public String toString() {
		return input.toString();
	}
}
