package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.Mapping;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilterOnConfig;
import com.ibm.mm.proxy.mapping.MappingImpl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connection filter that refuses to connect unless the resolved target IP passes the IP rules of
 * both the root mapping and the request's mapping.
 */
public class IPFilter extends HttpURLConnectionFilterOnConfig
{
    protected final static String COPYRIGHT = "Licensed Materials - Property of Example Corp, , (C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    private static final String LOG_CLASS = IPFilter.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    /**
     * The bundle name is read here before its own declaration below, so static initialisation
     * order matters: UI_RESOURCE_BUNDLE is a compile-time constant and is inlined, which is why
     * this forward reference works.
     */
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, IPFilter.UI_RESOURCE_BUNDLE);
    private static final String UI_RESOURCE_BUNDLE = "com.ibm.mm.proxy.resources.Messages";

    /**
     * Constructs an IPFilter object
     */
    public IPFilter(URL url, Context runtimeContext, AjaxProxyConfiguration config)
    {
        super(url, runtimeContext, config);
    }

    /**
     * Checks the target host against the IP rules of the root mapping and the
     * target mapping. If the host is allowed the call is delegated to the next
     * filter in the chain, otherwise an error is set and nothing is connected.
     * 
     * @throws IOException
     */
    public void connect() throws IOException
    {
        boolean isFinestLogEnabled = LOGGER.isLoggable(LOG_LEVEL);
        if (isFinestLogEnabled)
        {
            LOGGER.entering(LOG_CLASS, "connect()", new Object[]
            {});
        }

        // get the configured root and target Mapping objects
        Mapping rootMapping = getConfig().getRootMapping();
        // The mapping may be null when the request path matches no configured mapping; the checks
        // below treat that case as having rules.
        Mapping mapping = getConfig().getMappings().get(getRuntimeContext().getMappingPath());

        // Both flags default to true so that a mapping of another type, or a null mapping, always
        // forces the host check rather than skipping it.
        boolean rootMappingHasRules = true;
        boolean mappingHasRules = true;
        if (rootMapping instanceof MappingImpl)
        {
            rootMappingHasRules = ((MappingImpl) rootMapping).getIPFilter().hasRules();
        }
        if (mapping instanceof MappingImpl)
        {
            mappingHasRules = ((MappingImpl) mapping).getIPFilter().hasRules();
        }
        // The host check is skipped only when neither mapping has rules and the connection goes
        // through a proxy; the DNS lookup below is avoided in that case.
        if ((!rootMappingHasRules) && (!mappingHasRules) && (this.usingProxy()))
        {
            if (isFinestLogEnabled)
            {
                LOGGER.log(IPFilter.LOG_LEVEL, "No IP-Rules defined and passthru proxy configured, skipping Host / IP check.");
            }
        }
        else
        {
            if (isFinestLogEnabled)
            {
                LOGGER.log(IPFilter.LOG_LEVEL, "Either IP-Rules are defined or no passthru proxy configured, trying to resolve IP-address for hostname.");
            }

            // When the host is refused, isHostAllowed has already set the error, so returning here
            // leaves the chain unconnected and the error becomes the response.
            if (isHostAllowed(url.getHost(), rootMapping, mapping) == false)
            {
                if (isFinestLogEnabled)
                {
                    LOGGER.exiting(LOG_CLASS, "connect()");
                }
                return;
            }
        }

        if (isFinestLogEnabled)
        {
            LOGGER.log(IPFilter.LOG_LEVEL, "Delegating to next in chain");
        }
        // Only reached when the host passed or the check was skipped; this hands the call to the
        // next filter.
        super.connect();
        if (isFinestLogEnabled)
        {
            LOGGER.exiting(LOG_CLASS, "connect()");
        }
    }
    
    /**
     * Resolves the host and checks the resulting address against the rules; returns false after
     * setting an error, never by throwing, when the host is unknown or denied.
     */
    private boolean isHostAllowed(String host, Mapping rootMapping, Mapping mapping)
            throws IOException
    {
        // check if IP address is allowed
        // sets an error if the given host does not resolve to an IP address
        boolean isFinestLogEnabled = LOGGER.isLoggable(LOG_LEVEL);
        if (isFinestLogEnabled)
        {
            LOGGER.entering(LOG_CLASS, "isHostAllowed(targetHostName, rootMapping, mapping)", new Object[]
            { host, rootMapping, mapping });
        }
        InetAddress currentIP = null;
        String sCurrentIP = "";
        try
        {
            // Only the first address returned for the name is checked; other addresses the host
            // may have are not tested.
            currentIP = InetAddress.getByName(host);
            sCurrentIP = currentIP.getHostAddress();
        }
        catch (UnknownHostException e)
        {
            String key = "proxy_ui_unknown_host_name_0";
            String errorMessage = null;
            try
            {
                ResourceBundle rb = getBundleFactory().getResourceBundle(IPFilter.UI_RESOURCE_BUNDLE);
                errorMessage = rb.getString(key);
            }
            catch (MissingResourceException mre)
            {
                // A missing message text falls back to the key itself, so an error is still set.
                errorMessage = key;
            }
            // An unresolvable host is reported as 400 rather than 403.
            super.setError(HttpURLConnection.HTTP_BAD_REQUEST, errorMessage);

            if (isFinestLogEnabled)
            {
                LOGGER.log(IPFilter.LOG_LEVEL, "The specified host is unknown: {0}", host);
            }
            if (isFinestLogEnabled)
            {
                LOGGER.exiting(LOG_CLASS, "isHostAllowed(targetHostName, rootMapping, mapping)", Boolean.valueOf(false));
            }
            return false;
        }

        if (isFinestLogEnabled)
        {
            LOGGER.log(IPFilter.LOG_LEVEL, "Hosts resolved target IP: {0}", sCurrentIP);
        }
        
        // Check root rule set first
        boolean rootIsAllowed = rootMapping.isAllowed(sCurrentIP);
        // Check mapping rule set if there is a request related mapping defined
        // This may be null if request path does not refer to a configured mapping. 
        // This just ensures that the request passes the defined rules while not refering to a rule based target.
        // ==> Some request has to run through to get the error message. The request finally wont
        // get processed.
        boolean mappingIsAllowed = true;
        if (mapping != null)
        {
            mappingIsAllowed = mapping.isAllowed(sCurrentIP);
        }
        // Both rule sets must allow the address; either one denying it gives 403.
        boolean isAllowed = rootIsAllowed && mappingIsAllowed;
        
        
        if (isAllowed == false)
        {
            // Unlike the unknown-host branch, a missing message key here is not caught and
            // propagates out of connect().
            super.setError(
                    HttpURLConnection.HTTP_FORBIDDEN,
                    getBundleFactory().getResourceBundle(IPFilter.UI_RESOURCE_BUNDLE).getString(
                            "proxy_ui_target_ip_not_allowed_0"));
            if (isFinestLogEnabled)
            {
                LOGGER.log(IPFilter.LOG_LEVEL, "The target IP is prohibited by rule. {0}", new Object[]
                { sCurrentIP });
            }
            if (isFinestLogEnabled)
            {
                LOGGER.exiting(LOG_CLASS, "isHostAllowed(targetHostName, rootMapping, mapping)", Boolean.valueOf(false));
            }
            return false;
        }
        else
        {
            if (isFinestLogEnabled)
            {
                LOGGER.exiting(LOG_CLASS, "isHostAllowed(targetHostName, rootMapping, mapping)", Boolean.valueOf(true));
            }
            return true;
        }
    }

}
