package com.ibm.mm.proxy;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Simple class implementing a Map that supports case insensitive keys.<br>
 * <br>
 * It can be used as following:
 * <code>
 * CaseInsensitiveMap<String> map = new CaseInsensitiveMap<String>();
 * map.put("Hello", "world");
 * map.get("hello") == "world";
 * </code><br>
 * <br>
 * The implementation uses a LinkedHashSet internally and stores the keys
 * in lower case.
 * 
 *
 * @param <T> data type of contained objects in the Map
 */
public class CaseInsensitiveMap<T> extends AbstractMap<String, T> {
	/**
	 *  This is the copyright header used for IBM source code
	 */
	protected static final String COPYRIGHT = Copyright.SHORT;
	
	/**
	 * Internal Map.Entry implementation holding the lower case
	 * version of the key.
	 * 
	 *
	 * @param <T> data type
	 */
	private static class MapEntry<T> implements Map.Entry<String, T> {
		/**
		 * Holds the key already lower-cased by put, or null for a null key.
		 */
		String key;
		T value;
		
		public MapEntry(String origKey, T value) {
			this.key=origKey;
			this.value=value;
		}
		
		public String getKey() {
			return this.key;
		}

		public T getValue() {
			return this.value;
		}

		/**
		 * Returns the previous value, as Map.Entry specifies.
		 */
		public T setValue(T value) {
			T previous = this.value;
			this.value = value;
			return previous;
		}
	}
	
	/**
	 * The whole map is this entry set; AbstractMap lookups scan it linearly.
	 */
	private Set<Map.Entry<String, T>> entries;
	
	public CaseInsensitiveMap() {
		super();
		entries = new LinkedHashSet<Map.Entry<String,T>>();
	}
	
	/* (non-Javadoc)
	 * @see java.util.AbstractMap#entrySet()
	 */
	@Override
	public Set<java.util.Map.Entry<String, T>> entrySet() {
		return entries;
	}
	
	/* (non-Javadoc)
	 * @see java.util.AbstractMap#containsKey(java.lang.Object)
	 */
	@Override
	public boolean containsKey(Object key) {
		String tempKey=null;
		if (key!=null)
			tempKey=((String)key).toLowerCase(Locale.ENGLISH);
		
		return super.containsKey(tempKey);
	}
	
	/* (non-Javadoc)
	 * @see java.util.AbstractMap#get(java.lang.Object)
	 */
	@Override
	public T get(Object key) {
		String tempKey=null;
		if (key!=null)
			tempKey=((String)key).toLowerCase(Locale.ENGLISH);
		
		return super.get(tempKey);
	}
	
	/* (non-Javadoc)
	 * @see java.util.AbstractMap#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public T put(String key, T value) {
		String tempKey=null;
		if (key!=null)
			tempKey=key.toLowerCase(Locale.ENGLISH);
		
		// The existing entry must be removed first, since the set holds distinct MapEntry objects
		// and would keep both; the re-added key moves to the end of the order.
		T previous = null;
		if (this.containsKey(key)) {
			//replace any existing entry for the key
			previous = this.remove(key);
		}
		
		MapEntry<T>entry = new MapEntry<T>(tempKey, value);
		entries.add(entry);
		// Returns the previous value, or null, as Map.put specifies.
		return previous;
	}
	
	/* (non-Javadoc)
	 * @see java.util.AbstractMap#remove(java.lang.Object)
	 */
	@Override
	public T remove(Object key) {
		String tempKey=null;
		if (key!=null)
			tempKey=((String)key).toLowerCase(Locale.ENGLISH);

		// AbstractMap.remove removes through the entry set iterator, so the backing set shrinks.
		return super.remove(tempKey);
	}
}
