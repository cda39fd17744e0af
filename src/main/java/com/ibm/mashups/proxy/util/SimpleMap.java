package com.ibm.mashups.proxy.util;

import java.util.Set;

/**
 * Simplified version of Map
 * 
 *
 * @param <K>  The type of keys maintained by the map.
 * @param <V>  The type of mapped values.
 */
public interface SimpleMap<K, V> extends Iterable<V> {
	/**
	 * Returns the value to which the specified key is mapped, or null if this map contains no mapping for the key.
	 *
	 * @param   key the key whose associated value is to be returned.
	 * @return  the value to which the specified key is mapped, or null if this map contains no mapping for the key.
	 */
	public V get(K key);

	/** Returns a set view of the keys contained in this map. */
	public Set<K> keySet();
}
