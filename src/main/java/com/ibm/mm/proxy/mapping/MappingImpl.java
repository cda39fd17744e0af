/*
 * Holds one proxy mapping: its path, the target URL, a URIMatcher of policies keyed by path, a
 * metadata map and an IPFilter for caller addresses. getPolicy converts the given path with
 * URLHelper.URLAsPath and asks the policy matcher for the entry, while isAllowed passes the remote
 * address to the IP filter. Instances are built either empty from a path, to be filled through
 * getPolicies, getMetaData and setMappingURL, or in full from parts supplied by the caller.
 */
package com.ibm.mm.proxy.mapping;

import com.ibm.mashups.proxy.configuration.Mapping;
import com.ibm.mashups.proxy.configuration.Policy;
import com.ibm.mm.proxy.Constants;
import com.ibm.mm.proxy.rules.IPFilter;
import com.ibm.mm.proxy.util.URLHelper;
import com.ibm.mm.proxy.util.matcher.URIMatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a single logical mapping; the logical mapping contains a list of policy 
 * assertions indexed by a URI path.
 * 
 * Logical mappings are applied to requests based on a URI match between the URI of 
 * the request and the logical mapping.
 * 
 */
public class MappingImpl implements Mapping, Constants{

    protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, "
            + ", (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved."
            + " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule"
            + " Contract with IBM Corp.";

    private static final String LOG_CLASS = MappingImpl.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

    private String mappingPath;
    private URIMatcher policies;
    private String url;
    private Map<String,String> metaData;
    private IPFilter ipFilter;

    /**
     * Starts with an empty policy matcher, empty metadata and a new IPFilter; the URL stays null
     * until setMappingURL is called, so toString shows it as null.
     */
    public MappingImpl(String mappingPath) {
        this.mappingPath = mappingPath;
        this.policies = new URIMatcher(true);
        this.metaData = new HashMap<String, String>();
        this.ipFilter = new IPFilter();
    }

    /**
     * Keeps the references it is given rather than copies, so later changes the caller makes to
     * the matcher, map or filter show through this mapping.
     */
    public MappingImpl(String path, String mappingURL, URIMatcher policies, Map<String,String> mappingMetadata, IPFilter ipFilter) {
        this.mappingPath = path;
        this.metaData = mappingMetadata;
        this.policies = policies;
        this.url = mappingURL;
        this.ipFilter = ipFilter;
    }


    /* (non-Javadoc)
     * @see com.ibm.mashups.proxy.configuration.Mapping#getPath()
     */
    public String getPath() {
        return mappingPath;
    }


    /**
     * Returns the live matcher; getPolicy reads through this getter, so entries added to it are
     * seen by later lookups.
     */
    public URIMatcher getPolicies() {
        return policies;
    }

    
    public void setMappingURL(final String url) {
        this.url = url;
    }

    /* (non-Javadoc)
     * @see com.ibm.mashups.proxy.configuration.Mapping#getURL()
     */
    public String getURL() {
        return url;
    }

    /**
     * Returns the live map, so callers add metadata in place.
     */
    public Map<String, String> getMetaData()
    {
        return metaData;
    }
    
    public IPFilter getIPFilter()
    {
        return ipFilter;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Mapping").append(": ")
          .append(mappingPath).append(", ")
          .append("URL").append(": ")
          .append(url);
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see com.ibm.mashups.proxy.configuration.Mapping#getPolicy(java.lang.String)
     */
    public Policy getPolicy(final String path) 
    {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) LOGGER.entering(LOG_CLASS, "getPolicy(url)", new Object[] { path });
        String resolvedPath = URLHelper.URLAsPath(path);
        if (isLoggable) LOGGER.log(LOG_LEVEL, "Looking for resolved path {0}", resolvedPath);
        
        // The matched entry is cast to Policy, so any entry this lookup can return must be a
        // Policy or a ClassCastException is thrown.
        Policy policy = (Policy) getPolicies().match(resolvedPath);

        if (isLoggable) LOGGER.exiting(LOG_CLASS, "getPolicy(url)", policy);
        return policy;
    }

    /* (non-Javadoc)
     * @see com.ibm.mashups.proxy.configuration.Mapping#isAllowed(java.lang.String)
     */
    public boolean isAllowed(final String remoteIP) throws IOException
    {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) LOGGER.entering(LOG_CLASS, "isAllowed(ipAddress)", new Object[] { remoteIP });
        
        // Whether the address passes is decided entirely by the IP filter; an IOException from it
        // reaches the caller.
        boolean allowed = getIPFilter().allowed(remoteIP);
        
        if (isLoggable) LOGGER.exiting(LOG_CLASS, "isAllowed(ipAddress)", Boolean.valueOf(allowed));
        return allowed;
    }
}
