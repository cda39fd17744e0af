package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.Mapping;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilterOnConfig;
import com.ibm.mashups.proxy.util.SimpleMap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connection filter that fails any request whose mapping path has no configured mapping, so
 * unmapped requests never reach the remote host.
 */
public class MappingFilter extends HttpURLConnectionFilterOnConfig
{
    protected final static String COPYRIGHT = "Licensed Materials - Property of Example Corp, , (C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    private static final String LOG_CLASS = MappingFilter.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);
    private static final String UI_RESOURCE_BUNDLE = "com.ibm.mm.proxy.resources.Messages";

    /**
     * Constructs an MappingFilter object
     */
    public MappingFilter(URL url, Context runtimeContext, AjaxProxyConfiguration config)
    {
        super(url, runtimeContext, config);
    }

    /**
     * Looks up the Mapping for the request. If one is configured the call is
     * delegated to the next filter in the chain ===> if there was an
     * proxy-request which is orphaned (proxy_path), set error message
     * 
     * @throws IOException
     */
    public void connect() throws IOException
    {
        // get some logging status information
        boolean isFinestLogEnabled = LOGGER.isLoggable(LOG_LEVEL);
        if (isFinestLogEnabled == true)
        {
            LOGGER.entering(LOG_CLASS, "connect()", new Object[]
            {});
        }

        SimpleMap<String, Mapping> mappings = getMappings();
        String mappingPath = getRuntimeContext().getMappingPath();

        Mapping m = mappings.get(mappingPath);

        // No mapping means the request is refused with 403; no later filter in the chain is
        // called.
        if (m == null)
        {
            // mapping for request does not exist
            // ===> orphaned proxy-requests fail here
            super.setError(
                    HttpURLConnection.HTTP_FORBIDDEN,
                    getBundleFactory().getResourceBundle(MappingFilter.UI_RESOURCE_BUNDLE).getString(
                            "proxy_ui_mapping_not_configured"));
            if (isFinestLogEnabled)
                LOGGER.log(MappingFilter.LOG_LEVEL, "Target mapping not found");
            if (isFinestLogEnabled)
            {
                LOGGER.exiting(LOG_CLASS, "connect()");
            }
            return;
        }

        if (isFinestLogEnabled == true)
        {
            LOGGER.log(MappingFilter.LOG_LEVEL, "Delegating to next in chain");
        }
        // Only reached when a mapping exists for the request path.
        super.connect();
        if (isFinestLogEnabled)
        {
            LOGGER.exiting(LOG_CLASS, "connect()");
        }
    }
}
