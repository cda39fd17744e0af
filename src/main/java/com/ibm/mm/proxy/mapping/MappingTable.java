/*
 * Exposes a URIMatcher of Mapping objects as a SimpleMap keyed by mapping path, with no methods to
 * add entries. get resolves a path through the matcher's match, keySet collects the path of each
 * Mapping the matcher iterates over, and iterator hands out the matcher's own iterator. The table
 * holds no other state, so each call reflects whatever the shared matcher contains at that moment.
 */
package com.ibm.mm.proxy.mapping;

import com.ibm.mashups.proxy.configuration.Mapping;
import com.ibm.mashups.proxy.util.SimpleMap;
import com.ibm.mm.proxy.Constants;
import com.ibm.mm.proxy.util.matcher.URIMatcher;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents the table of logical mappings that map requests into back end targets.
 * 
 */
public class MappingTable implements SimpleMap<String, Mapping>, Constants {

    protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, "
            + ", (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved."
            + " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule"
            + " Contract with IBM Corp.";

    private static final String LOG_CLASS = MappingTable.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

    /**
     * Shared with subclasses and with whoever built the table; nothing here changes it.
     */
    protected final URIMatcher mappingMatcher;

    public MappingTable(URIMatcher mappingMatcher) {
        this.mappingMatcher = mappingMatcher;
    }

    
    /* (non-Javadoc)
     * @see com.ibm.mashups.proxy.util.SimpleMap#get(java.lang.Object)
     */
    public Mapping get(final String mappingPath) {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) LOGGER.entering(LOG_CLASS, "get(mappingPath)", new Object[] { mappingPath });
        // Checked only when assertions are enabled; otherwise a null path goes straight to the
        // matcher.
        assert mappingPath != null;
        
        // The key is resolved by the matcher's match method, and the result is cast to Mapping.
        Mapping mapping = (Mapping) mappingMatcher.match(mappingPath);
        
        if (isLoggable) LOGGER.exiting(LOG_CLASS, "get(mappingPath)", mapping);
        return mapping;
    }


	public Set<String> keySet() {
		boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
		if (isLoggable)
			LOGGER.entering(LOG_CLASS, "keySet()", new Object[] {});

		// A fresh set on each call, so changing it does not touch the matcher; mappings with the
		// same path collapse to one key.
		Set<String> keys = new HashSet<String>();
		Iterator<?> entries = mappingMatcher.iterator();
		while (entries.hasNext()) {
			Object v = entries.next();
			// Entries that are not Mapping instances are skipped rather than cast.
			if (!(v instanceof Mapping))
				continue;
			Mapping m = (Mapping) v;
			keys.add(m.getPath());
		}
		if (isLoggable)
			LOGGER.exiting(LOG_CLASS, "keySet()", keys);
		return keys;
	}


	public Iterator<Mapping> iterator() {
	    // Returns the matcher's iterator as is, without the instanceof check that keySet applies.
	    return mappingMatcher.iterator();
	}
}
