/*
 * Creates a new CookieFilter on each call, so each connection filters its cookies against the
 * policy resolved for its own URL and configuration.
 */
package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilter;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilterFactory;

import java.net.URL;

/**
 * Represents a factory for CookieFilter instances.
 * @see CookieFilter
 */
public class CookieFilterFactory implements HttpURLConnectionFilterFactory {

    /************************************************
     * (non-Javadoc)
     * @see com.ibm.mashups.proxy.connection.HttpURLConnectionFilterFactory#newConnectionFilter(java.net.URL,
     *  com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration,
     *  com.ibm.mashups.proxy.Context)
     *************************************************
     */
    @Override
    public HttpURLConnectionFilter newConnectionFilter(final URL url, final AjaxProxyConfiguration proxyConfig,
            final Context appCtx) {
        // The factory's (url, proxyConfig, appCtx) order is reordered to the constructor's (url,
        // appCtx, proxyConfig). Unlike the other factories, this method declares no IOException.
        return new CookieFilter(url, appCtx, proxyConfig);
    }
}
