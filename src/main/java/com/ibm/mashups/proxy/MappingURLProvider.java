package com.ibm.mashups.proxy;

/**
 * Provides the URL configured for the mapping a service runs under.
 */
public interface MappingURLProvider {

    /**
     * @return the URL of the mapping, or null if the mapping has none
     */
    public String getMappingURL();
}
