/*
 * Rewrites the WWW-Authenticate challenges that come back through the proxy. For Basic or XHRBasic
 * challenges, the target host (and its port, if the URL names one) is appended to the realm, and
 * in XHR mode the scheme is also switched to XHRBasic. XHR mode is a per-instance flag. It is
 * turned on either by the "xhr-authentication-support" metadata read in the constructor, or by a
 * request header named by X_IBM_XHR with the value "true". Nothing in this class turns it off
 * again. The flag only affects rewriting if it is set before processResponseHeaders runs.
 */
package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.connection.ResponseHeaderHandlingConnectionFilter;
import com.ibm.mm.proxy.Constants;
import com.ibm.mm.proxy.http.util.HTTPAuthenticationHeader;
import com.ibm.mm.proxy.util.FilterHelper;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthenticationHeaderFilter extends ResponseHeaderHandlingConnectionFilter implements Constants {

    protected static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft, " //$NON-NLS-1$
            + ", (C) 5724-U69 Copyright Examplesoft Corp. 2008, 2010 - All Rights reserved. " //$NON-NLS-1$
            + "US Government Users Restricted Rights - " //$NON-NLS-1$
            + "Use, duplication or disclosure restricted by GSA ADP " //$NON-NLS-1$
            + "Schedule Contract with Examplesoft Corp."; //$NON-NLS-1$

    private static final String LOG_CLASS = AuthenticationHeaderFilter.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

    /**
     * Request header name watched by both request-property setters; it is matched with equals, so
     * the case must be exact.
     */
    private static final String X_IBM_XHR = "X-IBM-XHR"; //$NON-NLS-1$

    /**
     * Starts false and is only ever set to true here, either by configuration or by a request
     * header.
     */
    private boolean ibmXHR = false;

    /**
     * Creates a new AuthenticationHeaderFilter
     */
    public AuthenticationHeaderFilter(URL url, Context appCtx, AjaxProxyConfiguration proxyConfig) {
        super(url, appCtx, proxyConfig);

        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "AuthenticationHeaderFilter(url, appCtx, proxyConfig)", //$NON-NLS-1$
                    new Object[] { url, appCtx, proxyConfig });
        }

        // check for xhr support
        String value = FilterHelper.getMetaDataFromAllLevels("xhr-authentication-support", url, appCtx, //$NON-NLS-1$
                proxyConfig);
        // The configuration value is compared case-insensitively, so "TRUE" also enables XHR mode.
        // Lowercasing with Locale.ENGLISH keeps the result independent of the default locale.
        if (value != null && value.toLowerCase(Locale.ENGLISH).equals("true")) { //$NON-NLS-1$
            if (isLoggable) {
                LOGGER.log(LOG_LEVEL, "XHR Authentication support is enabled"); //$NON-NLS-1$
            }
            ibmXHR = true;
        }

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, "AuthenticationHeaderFilter(url, appCtx, proxyConfig)"); //$NON-NLS-1$
        }
    }

    @Override
    public void addRequestProperty(String key, String value) {
        // The header is only inspected here; it is still forwarded unchanged to the rest of the
        // chain below.
        if (X_IBM_XHR.equals(key)) {
            setIbmXHR(value);
        }

        super.addRequestProperty(key, value);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // Same check as addRequestProperty, so either way of setting the header enables XHR mode.
        if (X_IBM_XHR.equals(key)) {
            setIbmXHR(value);
        }
        super.setRequestProperty(key, value);
    }

    /**
     * Only the exact value "true" enables XHR mode; "TRUE", "false" or null leave the flag as it
     * was rather than clearing it.
     */
    private void setIbmXHR(String headerValue) {
        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

        if (isLoggable)
            LOGGER.entering(LOG_CLASS, "setIbmXHR(headerValue)", new Object[] { headerValue });//$NON-NLS-1$

        if (null != headerValue && "true".equals(headerValue)) { //$NON-NLS-1$
            ibmXHR = true; // we have httpheader incoming send a XHRBasic Header
        }

        if (isLoggable)
            LOGGER.exiting(LOG_CLASS, "setIbmXHR(headerValue)");//$NON-NLS-1$
    }

    @Override
    protected void processResponseHeaders(Map<String, List<String>> headers) {
        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable)
            LOGGER.entering(LOG_CLASS, "processResponseHeaders(headers)", new Object[0]); //$NON-NLS-1$

        List<String> authenticateHeaders = headers.get(HDR_WWW_AUTHENTICATE);
        if (null != authenticateHeaders && !authenticateHeaders.isEmpty()) {
            // A fresh list keeps the original challenge order. Every challenge is re-serialized
            // through HTTPAuthenticationHeader.toString, including those with other schemes, which
            // keep their scheme unchanged.
            List<String> newHeaders = new LinkedList<String>();
            for (int i = 0; i < authenticateHeaders.size(); i++) {
                if (isLoggable) {
                    LOGGER.log(LOG_LEVEL, "Rewriting Authentication header"); //$NON-NLS-1$
                }

                String headerVal = authenticateHeaders.get(i);
                if (isLoggable)
                    LOGGER.log(LOG_LEVEL, "Server sent challenge for: {0}", headerVal); //$NON-NLS-1$

                HTTPAuthenticationHeader h = new HTTPAuthenticationHeader(headerVal);
                if (HTTPAuthenticationHeader.SCHEME_BASIC.equalsIgnoreCase(h.getScheme()) || HTTPAuthenticationHeader.SCHEME_XHRBASIC.equalsIgnoreCase(h.getScheme())) {
                    if (isLoggable)
                        LOGGER.log(LOG_LEVEL, "Scheme is BASIC Authentication, doing some additional processing."); //$NON-NLS-1$

                    if (isLoggable)
                        LOGGER.log(LOG_LEVEL, "Adding the remote hosts name to the realm"); //$NON-NLS-1$

                    String realm = h.getRealm();
                    realm = realm + '@' + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : ""); //$NON-NLS-1$ //$NON-NLS-2$
                    h.setRealm(realm);

                    if (ibmXHR) {
                        if (isLoggable)
                            LOGGER.log(LOG_LEVEL, "IBM XHR mode enabled, changing scheme to XHRBASIC"); //$NON-NLS-1$

                        // The scheme is swapped only inside the Basic/XHRBasic branch, so
                        // challenges using other schemes are never turned into XHRBasic.
                        h.setScheme(HTTPAuthenticationHeader.SCHEME_XHRBASIC);
                    }
                }
                newHeaders.add(h.toString());
            }
            // Replaces the list in the caller's map, so the map passed in must be modifiable.
            headers.put(HDR_WWW_AUTHENTICATE, newHeaders);
        }

        if (isLoggable)
            LOGGER.exiting(LOG_CLASS, "processResponseHeaders(headers)"); //$NON-NLS-1$
    }

}
