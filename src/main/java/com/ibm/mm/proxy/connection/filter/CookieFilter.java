/*
 * Removes cookies the policy disallows, in both directions. For an outgoing Cookie header set
 * through addRequestProperty or setRequestProperty, the value is split into name=value pairs,
 * pairs with disallowed names are dropped, and the rest are rejoined with "; ". If no pair
 * survives, the header is not forwarded at all. For incoming Set-Cookie values, each is kept only
 * when its cookie name passes the policy, and the header is removed once none remain. All other
 * request headers pass through untouched, and cookie values reach the log only through
 * secureHeaderValue.
 */
package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.connection.ResponseHeaderHandlingConnectionFilter;
import com.ibm.mm.proxy.Constants;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CookieFilter extends ResponseHeaderHandlingConnectionFilter implements Constants {

    protected static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft, " //$NON-NLS-1$
            + ", (C) 5724-U69 Copyright Examplesoft Corp. 2008, 2010 - All Rights reserved. " //$NON-NLS-1$
            + "US Government Users Restricted Rights - " //$NON-NLS-1$
            + "Use, duplication or disclosure restricted by GSA ADP " //$NON-NLS-1$
            + "Schedule Contract with Examplesoft Corp."; //$NON-NLS-1$

    // logger settings
    private static final String LOG_CLASS = CookieFilter.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

    /**
     * The constructor only logs and keeps no state of its own; all filtering decisions are made
     * per call against getPolicy().
     */
    public CookieFilter(URL url, Context appCtx, AjaxProxyConfiguration proxyConfig) {
        super(url, appCtx, proxyConfig);

        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "CookieFilter(url, appCtx, proxyConfig)", new Object[] { url, //$NON-NLS-1$
                    appCtx, proxyConfig });
        }

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, "CookieFilter(url, appCtx, proxyConfig)"); //$NON-NLS-1$
        }
    }

    /**
     * Utility to filter out cookies not allowed per current policy
     * 
     * @param cookiesString
     *            to filter
     * @return filtered cookie or null if no cookie matched the policy
     */
    private String getFilteredCookieString(String cookiesString) {
        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable)
            LOGGER.entering(LOG_CLASS, "getFilteredCookieString(cookieValue)", //$NON-NLS-1$
                    new Object[] { secureHeaderValue(HDR_COOKIE, cookiesString) });

        // Example: "a=1; b=2; c" splits into "a=1", " b=2" and " c", giving the names "a", "b" and
        // "c" after trimming. If only "b" is disallowed, the result is "a=1; c". An empty input
        // yields a single empty name, which is then tested against the policy.
        String[] cookiesValues = cookiesString.split(";"); //$NON-NLS-1$
        StringBuffer buf = new StringBuffer();
        for (String cookieString : cookiesValues) {
            // The split on "=" is used only to find the name. The whole trimmed segment is
            // appended, so a value that itself contains "=" stays intact.
            String[] cookies = cookieString.split("="); //$NON-NLS-1$
            String cookieName = cookies[0].trim();

            // check for the cookie -> perhaps there is an policy entry missing?
            if (!getPolicy().isValidCookie(cookieName)) {
                if (isLoggable)
                    LOGGER.log(LOG_LEVEL, "Cookie with name {0} is not allowed, skipping", cookieName); //$NON-NLS-1$
                continue; // skip this cookie
            }
            // The separator is added only between kept cookies, so the result never starts with ";
            // ".
            if (buf.length() > 0) {
                buf.append("; "); //$NON-NLS-1$ // concat cookies
            }
            buf.append(cookieString.trim());
        }
        // Returning null rather than an empty string tells both callers to drop the header instead
        // of forwarding an empty Cookie value.
        if (0 == buf.length()) {
            if (isLoggable)
                LOGGER.exiting(LOG_CLASS, "getFilteredCookieString(cookieValue)", null);//$NON-NLS-1$
            return null;
        } else {
            final String cookie = buf.toString();
            if (isLoggable)
                LOGGER.exiting(LOG_CLASS, "getFilteredCookieString(cookieValue)", secureHeaderValue(HDR_COOKIE, cookie));//$NON-NLS-1$
            return cookie;
        }
    }

    @Override
    public void addRequestProperty(String key, String value) {
        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "addRequestProperty(key, value)", new Object[] { key, secureHeaderValue(key, //$NON-NLS-1$
                    value) });
        }

        // The Cookie header name is matched case-insensitively, so "cookie" and "COOKIE" are
        // filtered too.
        if (!HDR_COOKIE.equalsIgnoreCase(key)) {
            if (isLoggable) {
                LOGGER.log(LOG_LEVEL, "No Cookie header, delegating to next in chain"); //$NON-NLS-1$
            }

            super.addRequestProperty(key, value);
            if (isLoggable) {
                LOGGER.exiting(LOG_CLASS, "addRequestProperty(key, value)"); //$NON-NLS-1$
            }
            return;

        }

        // A null Cookie value is swallowed rather than forwarded to the chain.
        if (value == null) {
            if (isLoggable) {
                LOGGER.log(LOG_LEVEL, "Value is null"); //$NON-NLS-1$
            }
            if (isLoggable) {
                LOGGER.exiting(LOG_CLASS, "addRequestProperty(key, value)"); //$NON-NLS-1$
            }
            return;
        }

        // drop the cookies not allowed by the policy
        String cookieString = getFilteredCookieString(value);

        // When every cookie is rejected, the header is left out entirely.
        if (null == cookieString) {
            if (isLoggable)
                LOGGER.log(LOG_LEVEL, "No cookies allowed of this request header, don't forwarding."); //$NON-NLS-1$
            return;
        }

        if (isLoggable)
            LOGGER.log(LOG_LEVEL, "Forwarding modified cookie header to delegate [{0}]", //$NON-NLS-1$
                    secureHeaderValue(key, cookieString));

        // The filtered value is forwarded under the caller's original key spelling.
        super.addRequestProperty(key, cookieString);

        if (isLoggable)
            LOGGER.exiting(LOG_CLASS, "addRequestProperty(key, value)"); //$NON-NLS-1$
    }

    @Override
    public void setRequestProperty(String key, String value) {
        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "setRequestProperty(key, value)", new Object[] { key, secureHeaderValue(key, //$NON-NLS-1$
                    value) });
        }

        // Mirrors addRequestProperty, except that it delegates to the replacing setter.
        if (!HDR_COOKIE.equalsIgnoreCase(key)) {
            if (isLoggable) {
                LOGGER.log(LOG_LEVEL, "No Cookie header, delegating to next in chain"); //$NON-NLS-1$
            }
            super.setRequestProperty(key, value);
            if (isLoggable) {
                LOGGER.exiting(LOG_CLASS, "setRequestProperty(key, value)"); //$NON-NLS-1$
            }
            return;

        }

        if (value == null) {
            if (isLoggable) {
                LOGGER.log(LOG_LEVEL, "Value is null"); //$NON-NLS-1$
            }
            if (isLoggable) {
                LOGGER.exiting(LOG_CLASS, "setRequestProperty(key, value)"); //$NON-NLS-1$
            }
            return;

        }

        // drop the cookies not allowed by the policy
        String cookieString = getFilteredCookieString(value);

        // If all cookies are rejected, super.setRequestProperty is never called, so this call does
        // not replace any Cookie value that was set earlier.
        if (null == cookieString) {
            if (isLoggable)
                LOGGER.log(LOG_LEVEL, "No cookies allowed of this request header, don't forwarding."); //$NON-NLS-1$
            return;
        }

        if (isLoggable)
            LOGGER.log(LOG_LEVEL, "Forwarding modified cookie header to delegate [{0}]", //$NON-NLS-1$
                    secureHeaderValue(key, cookieString));

        super.setRequestProperty(key, cookieString);

        if (isLoggable)
            LOGGER.exiting(LOG_CLASS, "setRequestProperty(key, value)"); //$NON-NLS-1$
    }

    @Override
    protected void processResponseHeaders(Map<String, List<String>> headerFields) {
        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable)
            LOGGER.entering(LOG_CLASS, "processResponseHeaders(headers)", new Object[0]); //$NON-NLS-1$

        // Without a Set-Cookie entry the map is left untouched. The key is looked up exactly as
        // HDR_SET_COOKIE spells it.
        if (!headerFields.containsKey(HDR_SET_COOKIE)) {
            if (isLoggable)
                LOGGER.log(LOG_LEVEL, "No cookies found"); //$NON-NLS-1$
            if (isLoggable)
                LOGGER.exiting(LOG_CLASS, "processResponseHeaders(headers)"); //$NON-NLS-1$
            return;
        }

        List<String> setCookies = headerFields.get(HDR_SET_COOKIE);

        List<String> finalCookies = new LinkedList<String>();

        for (String cookieFromServer : setCookies) {
            if (isLoggable)
                LOGGER.log(LOG_LEVEL, "Found cookie header {0}", //$NON-NLS-1$
                        secureHeaderValue(HDR_SET_COOKIE, cookieFromServer));

            // The name is the text before the first "=" and is not trimmed, unlike on the request
            // side. For example, "SID=abc; Path=/" yields "SID".
            String cookieName = cookieFromServer.split("=")[0]; //$NON-NLS-1$

            // Allowed cookies are kept whole, with their value and attributes unchanged.
            if (getPolicy().isValidCookie(cookieName)) {
                finalCookies.add(cookieFromServer);
            } else {
                if (isLoggable)
                    LOGGER.log(LOG_LEVEL, "Skipping cookie [{0}] since permitted by rule", cookieName); //$NON-NLS-1$
            }
        }

        if (isLoggable)
            LOGGER.log(LOG_LEVEL, "Adding cookies to headers"); //$NON-NLS-1$

        // The entry is removed rather than given an empty list, so no empty Set-Cookie header
        // remains. Otherwise the kept list replaces the original, which requires a modifiable map.
        if (finalCookies.isEmpty()) {
            headerFields.remove(HDR_SET_COOKIE);
        } else {
            headerFields.put(HDR_SET_COOKIE, finalCookies);
        }

        if (isLoggable)
            LOGGER.exiting(LOG_CLASS, "processResponseHeaders(headers)"); //$NON-NLS-1$
    }
}
