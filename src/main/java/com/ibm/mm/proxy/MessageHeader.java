/*
 * Keeps an ordered list of header name/value pairs in two parallel arrays that grow four slots at
 * a time, so one name can hold several values. Lookups compare names without regard to case, and a
 * null name matches only a null entry. findValue reads from the newest pair backwards, while
 * getKey and set read from the oldest forwards. getHeaders turns the pairs into a read-only map of
 * value lists. Every method that touches the arrays is synchronized on the instance, so adds and
 * reads see a consistent count.
 */
package com.ibm.mm.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageHeader {

    protected static final String COPYRIGHT = "Licensed Materials - Property of Example Corp, , (C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    
    /**
     * Names and values share positions: the pair at index i is keys[i] and values[i], and only the
     * first nKeys slots hold data.
     */
    private String[] keys;
    
    private String[] values;
    
    private int nKeys;
    
    private static final int growLength = 4;
    
    public MessageHeader() {
        grow();
    }
    
    /**
     * Runs before every add. When the arrays are full it makes new ones nKeys + 4 long and copies
     * the used slots; for example, the fifth add finds nKeys 4 equal to length 4 and grows both
     * arrays to 8.
     */
    private void grow() {
        if (keys == null || nKeys >= keys.length) {
            String[] newKeys = new String[nKeys + growLength];
            String[] newValues = new String[nKeys + growLength];
            if (keys != null) {
                System.arraycopy(keys, 0, newKeys, 0, nKeys);
            }
            if (values != null) {
                System.arraycopy(values, 0, newValues, 0, nKeys);
            }
            keys = newKeys;
            values = newValues;
        }
    }
    
    public synchronized String findValue(String aKey) {
        int index;
        // Scans from the newest pair, so when a name was added more than once, the value added
        // last wins.
        for (index = nKeys - 1; index >=0; index--) {
            if ((aKey == null && keys[index] == null) || (aKey != null && aKey.equalsIgnoreCase(keys[index]))) {
                return values[index];
            }
        }
        return null;
    }
    
    /**
     * Returns the index of the first pair whose name matches, or -1 when none does.
     */
    public synchronized int getKey(String aKey) {
        int index;
        for (index = 0; index < nKeys; index++) {
            if ((aKey == null && keys[index] == null) || (aKey != null && aKey.equalsIgnoreCase(keys[index]))) {
                return index;
            }
        }
        return -1;
    }
    
    public synchronized String getKey(int aIndex) {
        if (aIndex >= 0 && aIndex < nKeys) {
            return keys[aIndex];
        }
        return null;
    }
    
    public synchronized String getValue(int aIndex) {
        if (aIndex >= 0 && aIndex < nKeys) {
            return values[aIndex];
        }
        return null;
    }
    
    public synchronized void add(String aKey, String aValue) {
        grow();
        keys[nKeys] = aKey;
        values[nKeys] = aValue;
        nKeys++;
    }
    
    /**
     * Overwrites the value of the first matching pair only and leaves later duplicates alone; with
     * no match it appends through add.
     */
    public synchronized void set(String aKey, String aValue) {
        int i;
        for (i = 0; i < nKeys; i++) {
            if ((aKey == null && keys[i] == null) || (aKey != null && aKey.equalsIgnoreCase(keys[i]))){
                values[i] = aValue;
                return;
            }
        }
        add(aKey, aValue);
    }
    
    public Map<String, List<String>> getHeaders() {
        return getHeaders(null);
    }
    
    public synchronized Map<String, List<String>> getHeaders(String[] exclusions) {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        String key;
        boolean excluded = false;
        // Grouping uses the exact stored name as the map key, so names that differ only in case
        // form separate entries, even though exclusions match regardless of case.
        for (int i = 0; i < nKeys; i++) {
            key = keys[i];
            if (exclusions != null) {
                for (String exclusion : exclusions) {
                    if (exclusion.equalsIgnoreCase(key)) {
                        excluded = true;
                        break;
                    }
                }
            }
            if (excluded) {
                // Reset so the next pair starts out not excluded.
                excluded = false;
            } else {
                List<String> list = result.get(key);
                if (list == null) {
                    list = new ArrayList<String>();
                    result.put(key, list);
                }
                list.add(values[i]);
            }
        }
        // Replacing the values of existing keys leaves the key set unchanged, so this loop does
        // not disturb its own iteration.
        for (String headerName : result.keySet()) {
            result.put(headerName, Collections.unmodifiableList (result.get(headerName)));
        }
        return Collections.unmodifiableMap(result);
    }
}
