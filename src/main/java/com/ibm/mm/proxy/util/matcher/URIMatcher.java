package com.ibm.mm.proxy.util.matcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matches URI paths against the keys of mappings and policies. A key is either a plain path or a
 * pattern in which a '*' stands for any run of characters; the entries are kept in a
 * {@link ClauseTable}.
 */
public class URIMatcher {

	private static final String WILDCARD = "*"; //$NON-NLS-1$

	private final ClauseTable table;

	/** The keys holding a wildcard, in the order they were put. */
	private final List<String> wildcardKeys = new ArrayList<String>();

	/**
	 * @param scalable passed on to the {@link ClauseTable} that holds the entries
	 */
	public URIMatcher(boolean scalable) {
		table = new ClauseTable(scalable);
	}

	/**
	 * Stores a value under a path or a wildcard pattern; a value put before under the same key is
	 * replaced.
	 */
	public void put(String key, Object value) {
		// A key put twice is listed only once, so a replaced value does not add a second candidate
		// to the scan in match.
		if (key.contains(WILDCARD) && !wildcardKeys.contains(key)) {
			wildcardKeys.add(key);
		}
		table.add(key, value);
	}

	/**
	 * @return the value stored under the path itself, else the value of the most specific
	 *         wildcard key that matches the path (the one with the most characters besides its
	 *         wildcards), else null
	 */
	public Object match(String path) {
		Object value = table.get(path);
		if (value != null) {
			return value;
		}
		String bestKey = null;
		for (String key : wildcardKeys) {
			// Only a strictly higher count replaces the best key, so on a tie the key put first
			// wins.
			if (matches(key, path) && (bestKey == null || specificity(key) > specificity(bestKey))) {
				bestKey = key;
			}
		}
		return bestKey == null ? null : table.get(bestKey);
	}

	/**
	 * @return the stored values
	 */
	@SuppressWarnings("rawtypes")
	public Iterator iterator() {
		return table.getList().iterator();
	}

	private static boolean matches(String key, String path) {
		String[] parts = key.split(Pattern.quote(WILDCARD), -1);
		StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
		for (int i = 1; i < parts.length; i++) {
			regex.append(".*").append(Pattern.quote(parts[i])); //$NON-NLS-1$
		}
		// The whole path must match, not just a prefix.
		return Pattern.matches(regex.toString(), path);
	}

	private static int specificity(String key) {
		return key.replace(WILDCARD, "").length(); //$NON-NLS-1$
	}
}
