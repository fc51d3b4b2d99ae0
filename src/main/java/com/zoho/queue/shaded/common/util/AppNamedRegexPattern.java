/*
 * Extends the named-group Pattern so that matching reads its input through a TimeOutCharSequence
 * built from the input, a timeout in milliseconds and the compiled JDK pattern. The constructor
 * caches that JDK Pattern. Every matcher and captures overload wraps the input afresh around it,
 * and the timeout defaults to 2000 ms. captures runs a single find and copies the named groups, in
 * groupNames order, into a new map, which can be cut down to a leading count of groups.
 */
package com.zoho.queue.shaded.common.util;

import com.zoho.queue.shaded.com.google.code.regexp.GroupInfo;
import com.zoho.queue.shaded.com.google.code.regexp.Pattern;
import com.zoho.queue.shaded.common.regex.TimeOutCharSequence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Constructs a subclass for {@link Pattern}. Additional methods are provided to get the matching
 * regular expressions data in constructed {@link Map}. Additional timeout parameters are added
 * to the existing methods in the parent class {@link Pattern}.
 */

public class AppNamedRegexPattern extends Pattern {

	/**
	 * Timeout in milliseconds used by the overloads that take none.
	 */
	private static final int DEFAULT_REGEX_TIMEOUT = 2000;
	/**
	 * Set once in the constructor; every matcher here is made from this JDK pattern rather than
	 * through the parent's matcher.
	 */
	private java.util.regex.Pattern logsPattern = null;

	public static AppNamedRegexPattern compile(String pattern) {
		return AppNamedRegexPattern.compile(pattern, 0);
	}
	
	public static AppNamedRegexPattern compile(String pattern, int flags) {
		return new AppNamedRegexPattern(pattern, flags);
	}

	public AppNamedRegexPattern(String pattern, int flags) {
		super(pattern, flags);
		logsPattern = this.pattern();
	}

	public Map<String, Object> captures(String inputString) {
		// -1 asks for every named group.
		return captures(inputString, DEFAULT_REGEX_TIMEOUT, -1);
	}
	
	public Map<String, Object> captures(int mapSize, String inputString) {
		return captures(inputString, DEFAULT_REGEX_TIMEOUT, mapSize);
	}

	public Map<String, Object> captures(String inputString, int timeOutMillis) {
		return captures(inputString, timeOutMillis, -1);
	}

	/**
	 * This method will generate a Map data structure which will hold regex
	 * group name as {@code key} and found group string as {@code value}
	 * 
	 * @param inputStr input to match
	 * @param timeOutMillis matching timeout in milliseconds
	 * @param mapSize - number of json attributes that you want
	 *            to add to final json object, or -1 for all groups
	 * @return the captured groups, or {@code null} if nothing matched
	 */
	public Map<String, Object> captures(String inputStr, int timeOutMillis,
			int mapSize) {
		// Stays null when find() fails, so callers can tell no match (null) from a match with no
		// named groups (empty map).
		Map<String, Object> result = null;
		TimeOutCharSequence charSequence = new TimeOutCharSequence(inputStr,
				timeOutMillis, logsPattern);
		Matcher matcher = logsPattern.matcher(charSequence);
		if (matcher.find()) {
			result = new HashMap<String, Object>();
			List<String> groupNames = this.groupNames();
			// -1 takes all groups, otherwise the smaller of mapSize and the group count: with 5
			// groups, 3 gives 3 and 8 gives 5. Any other negative value passes the >= test and
			// yields an empty map, since the loop never runs.
			int mapMaxSize = mapSize == -1 ? groupNames.size()
					: ((groupNames.size() >= mapSize) ? mapSize
							: groupNames.size());
			for (int i = 0; i < mapMaxSize; i++) {
				String entry = groupNames.get(i);
				// Takes the first GroupInfo for the name and adds one to its groupIndex to get the
				// JDK group number; a group that took no part in the match puts null into the map.
				int groupIndex = this.groupInfo().get(groupNames.get(i)).get(0).groupIndex()+1;
				result.put(entry, matcher.group(groupIndex));
			}
		}
		return result;
	}

	public Matcher matcher(String inputStr) {
		return matcher(inputStr, DEFAULT_REGEX_TIMEOUT);
	}

	/**
	 * Each call builds its own wrapper, so the timeout belongs to the returned matcher alone.
	 */
	public Matcher matcher(String inputStr, int timeOutMillis) {
		TimeOutCharSequence charSequence = new TimeOutCharSequence(inputStr,
				timeOutMillis, logsPattern);
		return logsPattern.matcher(charSequence);
	}
	
	/**
	 * Return the original jdk compiled Pattern
	 * 
	 * @return jdk compiled Pattern
	 */
	public java.util.regex.Pattern getPattern() {
		return logsPattern;
	}
	
}
