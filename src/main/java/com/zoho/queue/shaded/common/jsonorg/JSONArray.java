/*
 * Append-only JSON array backed by a list. put returns the array for chaining, and both toString
 * and Jackson, through the @JsonValue getter, write the list as a JSON array.
 */
package com.zoho.queue.shaded.common.jsonorg;

import com.zoho.queue.shaded.com.fasterxml.jackson.annotation.JsonValue;
import com.zoho.queue.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.queue.shaded.common.json.JacksonLibrary;

import java.util.ArrayList;
import java.util.List;

public class JSONArray {

	private final List<Object> list = new ArrayList<>();

	public JSONArray put(Object value) {
		// A null value is kept as an element and written as JSON null.
		list.add(value);
		return this;
	}

	@JsonValue
	private List<Object> getList() {
		return list;
	}

	@Override
	public String toString() {
		try {
			return JacksonLibrary.MAPPER.writeValueAsString(list);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}
}
