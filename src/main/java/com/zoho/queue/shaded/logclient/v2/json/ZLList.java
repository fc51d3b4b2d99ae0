/*
 * Wraps an ArrayList of JSON-ready values and keeps the inherited running size in step, so
 * serializedSize matches the JSON array length without serializing. add and remove adjust that
 * size. The copy constructors rebuild every element through validateAndCopy, and Jackson writes
 * the object as its bare list via getList.
 */
package com.zoho.queue.shaded.logclient.v2.json;

import com.zoho.queue.shaded.com.fasterxml.jackson.annotation.JsonValue;
import com.zoho.queue.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.queue.shaded.common.json.JacksonLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ZLList<E> extends JSONSerializable
{

	private List<E> list;
	private Class listClass = null;

	public ZLList(Class<E> clazz)
	{
		// Only these eight element classes are accepted; any other raises
		// IllegalArgumentException.
		if (clazz.equals(Boolean.class) || clazz.equals(Integer.class) || clazz.equals(Long.class) || clazz.equals(Float.class)
				|| clazz.equals(Double.class) || clazz.equals(String.class) || clazz.equals(ZLMap.class) || clazz.equals(ZLList.class))
		{
			list = new ArrayList<E>();
		}
		else
		{
			throw new IllegalArgumentException("The object passed is " + clazz.getName()
					+ " ,Type of the object should be Boolean, Integer, Long, Float,"
					+ " Double, String, ZLMap or ZLList");
		}
	}

	@SuppressWarnings("unchecked")
	public ZLList(ZLList<E> parent)
	{
		// Goes through the List constructor, so nested maps and lists become new ZLMap and ZLList
		// objects and sizes are counted again.
		this(parent.list);
	}

	@Deprecated
	public ZLList(List list)
	{
		this.list = new ArrayList<>();
		if(list == null)
		{
			return;
		}
		list.forEach(this::validateAndCopy);
	}

	private void validateAndCopy(Object value)
	{
		if( value == null)
		{
			// Null elements are dropped rather than stored.
			return;
		}
		else if(value instanceof Map)
		{
			add((E)new ZLMap((Map)value));
		}
		else if(value instanceof List)
		{
			add((E)new ZLList<>((List)value));
		}
		else if(value instanceof ZLMap)
		{
			add((E)new ZLMap((ZLMap)value));
		}
		else if(value instanceof ZLList){
			add((E)new ZLList<>((ZLList)value));
		}
		else if (value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof Float
				|| value instanceof Double || value instanceof String || value instanceof ZLMap || value instanceof ZLList) 
		{
			this.add((E)value);
		}
		else
		{
			// Unsupported types are kept as their toString text.
			this.add((E)value.toString());
		}
	}

	public ZLList<E> add(E e)
	{
		Objects.requireNonNull(e);
		// The extra one pays for the comma before each element, which serializedSize takes back
		// for the first; adding "ab" adds 5.
		incrementSize(Util.getSerializedSize(e) + 1);
		list.add(e);
		return this;
	}

	public boolean remove(E e)
	{
		Objects.requireNonNull(e);
		if(list.remove(e))
		{
			// Decrements only when an element was actually removed, so the size never drifts.
			decrementSize(Util.getSerializedSize(e) + 1);
			return true;
		}
		return false;
	}

	public int size()
	{
		return list.size();
	}

	@Override
	public String toString()
	{
		return list.toString();
	}
	@Override
	public byte[] toByteArray() throws JsonProcessingException {
		return JacksonLibrary.INSTANCE.serializeAsByteArray(this);
	}

	@Override
	public byte[] toSmile() throws JsonProcessingException {
		return JacksonLibrary.INSTANCE.serializeAsSmile(this);
	}
	@JsonValue
	private List<E> getList()
	{
		return list;
	}

	public E get(int i)
	{
		return list.get(i);
	}

	public boolean isEmpty()
	{
		return list.isEmpty();
	}
}
