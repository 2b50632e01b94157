/*
 * A null collection or map counts as empty, with size 0.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;

/**
 * Null-safe collection helpers.
 */
public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	/**
	 * The greatest key at or below key, or null.
	 */
	public static <K, V> K floorKey(NavigableMap<K, V> map, K key)
	{
		// E.g. with keys 10 and 20, key 15 gives 10 and key 5 gives null. A null map also gives
		// null, so null alone can't tell the two cases apart.
		return map == null ? null : map.floorKey(key);
	}

	/**
	 * The value of the greatest key at or below key, or null.
	 */
	public static <K, V> V floorValue(NavigableMap<K, V> map, K key)
	{
		if (map == null)
			return null;
		Map.Entry<K, V> entry = map.floorEntry(key);
		return entry == null ? null : entry.getValue();
	}
}
