package com.ibm.mashups.proxy.configuration;

/**
 * Marks the classes that read the meta data of the proxy configuration.
 */
public interface MetaConstants {
}
