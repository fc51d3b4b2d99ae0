/*
 * Ordered, string-keyed map for log data that limits its values to JSON-friendly types and tracks
 * its serialized size through JSONSerializable's incrementSize and decrementSize. Every write goes
 * through put and every removal through remove, and both adjust that size by the entry's
 * serialized length, so the count stays in step with the contents. The copy constructors rebuild
 * nested structures through validateAndCopy, and output goes through Jackson as JSON or Smile.
 */
package com.zoho.queue.shaded.logclient.v2.json;

import com.zoho.queue.shaded.com.fasterxml.jackson.annotation.JsonValue;
import com.zoho.queue.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.queue.shaded.common.json.JacksonLibrary;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ZLMap extends JSONSerializable
{

	private final Map<String, Object> map = new LinkedHashMap<>();

	public ZLMap()
	{
	}

	/**
	 * Goes through the Map constructor, so nested maps and lists are copied rather than shared.
	 */
	public ZLMap(ZLMap parent)
	{
		// Passes the parent's backing map, which is only read here.
		this(parent.map);
	}

	/**
	 * Copies each entry as ZLList copies its elements.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public ZLMap(Map map)
	{
		// A null map gives an empty ZLMap.
		if (map == null)
		{
			return;
		}
		((Map<Object, Object>) map).forEach((key, value) -> validateAndCopy(key.toString(), value));
	}

	/**
	 * Null values are skipped. Raw Maps and Lists become ZLMap and ZLList copies, and
	 * unsupported types are stored as their toString form.
	 */
	@SuppressWarnings("rawtypes")
	private void validateAndCopy(String key, Object value)
	{
		if (value == null)
		{
			return;
		}
		else if (value instanceof Map)
		{
			put(key, new ZLMap((Map) value));
		}
		else if (value instanceof List)
		{
			put(key, new ZLList<>((List) value));
		}
		else if (value instanceof ZLMap)
		{
			put(key, new ZLMap((ZLMap) value));
		}
		else if (value instanceof ZLList)
		{
			put(key, new ZLList<>((ZLList) value));
		}
		else if (value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof Float
				|| value instanceof Double || value instanceof String)
		{
			// Other numbers, such as a Short 5 or a BigDecimal, fall through to the branch below
			// and are stored as text, e.g. "5".
			put(key, value);
		}
		else
		{
			put(key, value.toString());
		}
	}

	/**
	 * A key that is already present is replaced, and its old entry no longer counts in the size.
	 */
	public ZLMap put(String key, Object value)
	{
		// Both checks run before anything changes, so a null key or value throws with the map and
		// its size untouched.
		Objects.requireNonNull(key);
		Objects.requireNonNull(value);
		remove(key);
		// "key":value plus one for the separator, matching the counting in JSONSerializable.
		incrementSize(entrySize(key, value));
		map.put(key, value);
		return this;
	}

	public Object get(String key)
	{
		return map.get(key);
	}

	public Object remove(String key)
	{
		Object value = map.remove(key);
		if (value != null)
		{
			// Only a key that is present changes the count; removing an absent key returns null
			// and leaves the count as it is.
			decrementSize(entrySize(key, value));
		}
		return value;
	}

	private static long entrySize(String key, Object value)
	{
		return Util.getSerializedSize(key) + 1 + Util.getSerializedSize(value) + 1;
	}

	/**
	 * Null when the key is absent or holds no ZLMap.
	 */
	public ZLMap getMap(String key)
	{
		Object value = map.get(key);
		return value instanceof ZLMap ? (ZLMap) value : null;
	}

	@SuppressWarnings("unchecked")
	public <E> ZLList<E> getList(String key)
	{
		Object value = map.get(key);
		return value instanceof ZLList ? (ZLList<E>) value : null;
	}

	public Set<String> keys()
	{
		// A live view of the keys, in insertion order.
		return map.keySet();
	}

	public int size()
	{
		// Counts entries, not the serialized size tracked through incrementSize.
		return map.size();
	}

	@Override
	public String toString()
	{
		// Gives Java's map form, such as {a=1}, not JSON; toByteArray gives the JSON.
		return map.toString();
	}

	@Override
	public byte[] toByteArray() throws JsonProcessingException
	{
		return JacksonLibrary.INSTANCE.serializeAsByteArray(this);
	}

	@Override
	public byte[] toSmile() throws JsonProcessingException
	{
		return JacksonLibrary.INSTANCE.serializeAsSmile(this);
	}

	/**
	 * Jackson serializes the map as a plain JSON object.
	 */
	@JsonValue
	private Map<String, Object> getMap()
	{
		return map;
	}
}
