/*
 * Wraps a map that keeps keys in insertion order, both when built empty and when parsed from text.
 * Values are converted when they are read: getString and optString use toString, and getInt
 * accepts either a number or numeric text. Jackson writes the map through the @JsonValue getter,
 * so a JSONObject nested in another serializes as a plain object.
 */
package com.zoho.queue.shaded.common.jsonorg;

import com.zoho.queue.shaded.com.fasterxml.jackson.annotation.JsonValue;
import com.zoho.queue.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.queue.shaded.common.json.JacksonLibrary;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A JSON object in the manner of org.json: putting null removes the key, and the get methods throw
 * for a missing key while the opt methods give a default.
 */
public class JSONObject {

	private final Map<String, Object> map;

	public JSONObject() {
		this(new LinkedHashMap<>());
	}

	/**
	 * Text that is not a JSON object throws.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject(String json) throws IOException {
		// Nested objects come back as maps and arrays as lists; optJSONObject wraps those maps
		// when they are asked for.
		this(JacksonLibrary.MAPPER.readValue(json, LinkedHashMap.class));
	}

	private JSONObject(Map<String, Object> map) {
		this.map = map;
	}

	public JSONObject put(String key, Object value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
		return this;
	}

	private Object get(String key) {
		Object value = map.get(key);
		if (value == null) {
			// Both an absent key and a key parsed from a JSON null reach this throw.
			throw new NoSuchElementException("JSONObject[\"" + key + "\"] not found.");
		}
		return value;
	}

	public String getString(String key) {
		return get(key).toString();
	}

	public int getInt(String key) {
		Object value = get(key);
		// Example: 7, 7.9 and "7" all give 7, because intValue truncates, while "7.9" throws
		// NumberFormatException.
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
	}

	public String optString(String key) {
		return optString(key, "");
	}

	public String optString(String key, String defaultValue) {
		Object value = map.get(key);
		return value == null ? defaultValue : value.toString();
	}

	/**
	 * True only for true or "true".
	 */
	public boolean optBoolean(String key) {
		// String.valueOf turns an absent key into "null", which parses as false.
		return Boolean.parseBoolean(String.valueOf(map.get(key)));
	}

	@SuppressWarnings("unchecked")
	public JSONObject optJSONObject(String key) {
		Object value = map.get(key);
		if (value instanceof Map) {
			// This wraps the same map object, so a put through the returned JSONObject changes
			// this object's nested value.
			return new JSONObject((Map<String, Object>) value);
		}
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	@JsonValue
	private Map<String, Object> getMap() {
		return map;
	}

	@Override
	public String toString() {
		try {
			return JacksonLibrary.MAPPER.writeValueAsString(map);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}
}
