package com.ibm.mashups.proxy.configuration;

import com.ibm.mashups.proxy.util.SimpleMap;

/**
 * The proxy configuration: the mappings read from a proxy-config.xml.
 */
public interface AjaxProxyConfiguration {

    /**
     * @return the mappings, keyed by their mapping path
     */
    public SimpleMap<String, Mapping> getMappings();

    /**
     * @return the root mapping, holding what is configured outside of any mapping
     */
    public Mapping getRootMapping();
}
