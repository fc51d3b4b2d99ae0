/*
 * Measures how long values are as JSON text and trims log maps down to a size limit. shorten
 * copies the map, then drops its largest value and retries until the serialized map fits. Each
 * dropped key is recorded under META_KEY, and the map is tagged under SF_TAG. getSize serializes
 * nested maps and lists to measure them, while getSerializedSize reads the running sizes kept by
 * JSONSerializable objects.
 */
package com.zoho.queue.shaded.logclient.v2.json;

import com.zoho.queue.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import java.util.logging.Logger;

public class Util
{
	private static final Logger LOGGER = Logger.getLogger(Util.class.getName());
	public static final String META_KEY = "_zl_meta";
	public static final String SF_TAG = "_zl_tag";
	public static final String TRUNCATED_LOG = "truncated_log";
	/**
	 * Kinds of modification recorded under META_KEY, stored by ordinal
	 * against the key of the modified value.
	 */
	public enum MODIFICATION_META
	{
		MASKED_AT_ORIGIN,
		MASKED_AT_SERVER,
		TRUNCATED;
	}

	/**
	 * Each call removes one entry and recurses on the trimmed copy, so a map loses one key per
	 * level of recursion. When the largest value is the meta map itself, the copy is returned as
	 * is, and it may still exceed expectedSize.
	 */
	public static ZLMap shorten(ZLMap log, int expectedSize) 
	{
		if (log == null || log.size() == 0)
		{
			return log;
		}
		ZLMap shortentedData = new ZLMap(log); // to prevent the change in the original log object ie., by reference
		String largestValueKey = getLargestValueKey(shortentedData);
		if(largestValueKey.equals(META_KEY))
		{
			return shortentedData;
		}
		shortentedData.remove(largestValueKey);
		ZLMap meta = shortentedData.getMap(META_KEY);
		if (meta == null)
		{
			meta = new ZLMap();
			shortentedData.put(META_KEY, meta);
			// The tag is added only when the meta map is first created, so repeated truncation
			// tags the log once.
			appendTagToMessage(shortentedData, TRUNCATED_LOG);
		}
		// Stores 2, the ordinal of TRUNCATED.
		meta.put(largestValueKey, MODIFICATION_META.TRUNCATED.ordinal());
		long newLength = getSize(shortentedData);
		if (newLength > expectedSize)
		{
			shortentedData = shorten(shortentedData, expectedSize);
		}
		return shortentedData;
	}

	public static String getLargestValueKey(ZLMap json)
	{
		String largestValueKey = null;
		long size = 0l;
		for (final String key : json.keys())
		{
			Object value = json.get(key);
			long valLength = getSize(value);
			// The strict comparison keeps the first key met on a tie, and values measuring 0 never
			// win.
			if (size < valLength)
			{
				size = valLength;
				largestValueKey = key;
			}
		}
		return largestValueKey;
	}

	public static <E> long getSize(E e)
	{
		if (e == null)
		{
			return 0;
		}
		if (e instanceof String)
		{
			// Adds two for the surrounding quotes, so "value1" measures 8.
			return ((String) e).length() + 2;
		}
		else if (e instanceof Boolean)
		{
			return ((Boolean) e) ? "true".length() : "false".length();
		}
		else if (e instanceof Integer)
		{
			return getLengthOfTheInt((Integer) e);
		}
		else if (e instanceof Long)
		{
			return getLengthOfTheLong((Long) e);
		}
		else if (e instanceof ZLMap)
		{
			try
			{
				// Maps and lists are measured by fully serializing them; a serialization failure
				// counts as 0.
				return ((ZLMap) e).toByteArray().length;
			}
			catch (JsonProcessingException e1)
			{
				return 0;
			}
		}
		else if (e instanceof ZLList)
		{
			try
			{
				return ((ZLList) e).toByteArray().length;
			}
			catch (JsonProcessingException e1)
			{
				return 0;
			}
		}
		// Any other type falls back to its text, so 20000.001 measures 9.
		return e.toString().length();
	}

	public static <E> long getSerializedSize(E e)
	{
		// This check comes first, so tracked objects report their running size without being
		// serialized.
		if( e instanceof JSONSerializable )
		{
			return ((JSONSerializable)e).serializedSize();
		}
		if (e instanceof String)
		{
			return ((String) e).length() + 2;
		}
		else if (e instanceof Boolean)
		{
			return ((Boolean) e) ? "true".length() : "false".length();
		}
		else if (e instanceof Integer)
		{
			return getLengthOfTheInt((Integer) e);
		}
		else if (e instanceof Long)
		{
			return getLengthOfTheLong((Long) e);
		}
		else if (e instanceof ZLMap)
		{
			return ((ZLMap) e).serializedSize();
		}
		else if (e instanceof ZLList)
		{
			return ((ZLList) e).serializedSize();
		}
		return e.toString().length();
	}
	public static int getLengthOfTheInt(Integer x)
	{
		// Works on the negated value because every non-negative int has a negative counterpart,
		// while negating Integer.MIN_VALUE would overflow. Trace for 1000: x becomes -1000, which
		// is not above -10, -100 or -1000 but is above -10000 at i = 4, giving 4. For -5 the
		// result is 1 + 1 = 2.
		int lenOfSign = 1;
		if (x >= 0)
		{
			lenOfSign = 0;
			x = -x;
		}

		int p = -10;
		for (int i = 1; i < 10; i++)
		{
			if (x > p)
			{
				return i + lenOfSign;
			}
			p = 10 * p;
		}
		return 10 + lenOfSign;
	}

	public static int getLengthOfTheLong(Long x)
	{
		int lenOfSign = 1;
		if (x >= 0)
		{
			lenOfSign = 0;
			x = -x;
		}

		// Same scheme with up to 19 digits, so 214748364898L gives 12.
		long p = -10;
		for (int i = 1; i < 19; i++)
		{
			if (x > p)
			{
				return i + lenOfSign;
			}
			p = 10 * p;
		}
		return 19 + lenOfSign;
	}

	public static void appendTagToMessage(ZLMap message, String tag)
	{
		ZLList messageTags = message.getList(Util.SF_TAG);
		if (messageTags == null)
		{
			messageTags = new ZLList(String.class);
		}
		messageTags.add(tag);
		// Putting the list back stores a newly created one, and a tag already present is added
		// again.
		message.put(Util.SF_TAG, messageTags);
	}

	public static void main(String[] args)
	{
		testSize();
		testShortening();
	}

	private static ZLMap getDummyLog()
	{
		ZLMap log = new ZLMap();
		log.put("key1", "value1");
		log.put("key2", 1000);
		log.put("key3", 214748364898L);
		log.put("key4", 20000.001);
		log.put("key5", new ZLMap().put("InnerKey1", "affffffsgsfdgdfgegregregrg"));
		log.put("key6", new ZLList(String.class).add("adfregfrefgre").add("wetwregtergrrbhbhrg5r"));
		return log;
	}

	private static void testSize()
	{
	}

	private static void testShortening()
	{
		ZLMap log = getDummyLog();
		shorten(log, 100);
	}

	public static ZLMap getZLNewZLMap(ZLMap customFields)
	{
		return new ZLMap(customFields);
	}
}
