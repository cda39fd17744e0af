/*
 * Checks request headers against the policy from getPolicy before passing them to the next filter
 * in the chain. Both addRequestProperty and setRequestProperty take the same path: they fetch the
 * policy, forward the header through super only when the policy allows its name, and drop it
 * silently otherwise. When getPolicy returns null, every header given to either method is dropped.
 * The entry log records the header value only as returned by secureHeaderValue.
 */
package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.Policy;
import com.ibm.mashups.proxy.connection.PolicyHandlingConnectionFilter;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestHeaderValidationFilter extends PolicyHandlingConnectionFilter
{
    protected final static String COPYRIGHT = "Licensed Materials - Property of Example Corp, , (C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    private static final String LOG_CLASS = RequestHeaderValidationFilter.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

    /**
     * Constructs an RequestHeaderValidationFilter object
     * 
     * @param url
     * @param appCtx
     * @param proxyConfig
     */
    public RequestHeaderValidationFilter(URL url, Context appCtx, AjaxProxyConfiguration proxyConfig)
    {
        super(url, appCtx, proxyConfig);
    }

    public void addRequestProperty(String key, String value)
    {
        // get some logging status information
        boolean isFinestLogEnabled = LOGGER.isLoggable(LOG_LEVEL);
        if (isFinestLogEnabled == true)
        {
            // The value is logged through secureHeaderValue, together with the header name, and
            // not as it was passed in.
            LOGGER.entering(LOG_CLASS, "addRequestProperty(key, value)", new Object[]
            { key, secureHeaderValue(key, value) });
        }

        // getPolicy is called for each header, and the filter keeps no policy of its own.
        Policy policy = getPolicy();
        if (policy != null)
        {
            // Only the header name decides. A rejected header raises no error, so the caller
            // cannot tell that it was dropped.
            if (policy.isHeaderAllowed(key) == true)
            {
                if (isFinestLogEnabled == true)
                {
                    LOGGER.log(LOG_LEVEL, "Delegating to next in chain");
                }
                super.addRequestProperty(key, value);
            }
            else
            {
                if (isFinestLogEnabled == true)
                {
                    LOGGER.log(LOG_LEVEL, "Header not allowed, don't delegating");
                }
            }
        }
        else
        {
            // no matching Policy found, drop all headers
            if (isFinestLogEnabled == true)
            {
                LOGGER.log(LOG_LEVEL, "No matching policy specified, skipping header(s)");
            }
            // This return skips the exit log, unlike the allowed and rejected paths, which both
            // fall through to it.
            return;
        }
        if (isFinestLogEnabled == true)
        {
            LOGGER.exiting(LOG_CLASS, "addRequestProperty(key, value)");
        }
    }

    /**
     * Runs the same check as addRequestProperty. Both methods must check headers, because a header
     * set through an unchecked method would get past the policy.
     */
    public void setRequestProperty(String key, String value)
    {
        // get some logging status information
        boolean isFinestLogEnabled = LOGGER.isLoggable(LOG_LEVEL);
        if (isFinestLogEnabled == true)
        {
            LOGGER.entering(LOG_CLASS, "setRequestProperty(key, value)", new Object[]
            { key, secureHeaderValue(key, value) });
        }
        // A null policy means no policy matched, so the header is dropped, as in
        // addRequestProperty.
        Policy policy = getPolicy();
        if (policy != null)
        {
            if (policy.isHeaderAllowed(key) == true)
            {
                if (isFinestLogEnabled == true)
                {
                    LOGGER.log(LOG_LEVEL, "Delegating to next in chain");
                }
                // Allowed headers go to the next filter unchanged.
                super.setRequestProperty(key, value);
            }
            else
            {
                if (isFinestLogEnabled == true)
                {
                    LOGGER.log(LOG_LEVEL, "Header not allowed, don't delegating");
                }
            }
        }
        else
        {
            // no matching Policy found, drop all headers
            if (isFinestLogEnabled == true)
            {
                LOGGER.log(LOG_LEVEL, "No matching policy specified, skipping header(s)");
            }
            return;
        }

        if (isFinestLogEnabled == true)
        {
            LOGGER.exiting(LOG_CLASS, "setRequestProperty(key, value)");
        }

    }
}
