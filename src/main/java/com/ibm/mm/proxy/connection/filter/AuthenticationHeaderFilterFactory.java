/*
 * Creates a new AuthenticationHeaderFilter on each call, so every connection gets its own XHR flag
 * and never shares state with another connection.
 */
package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilter;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilterFactory;

import java.io.IOException;
import java.net.URL;

/**
 * Represents a factory for AuthenticationHeaderFilter instances.
 * @see AuthenticationHeaderFilter
 */
public class AuthenticationHeaderFilterFactory implements HttpURLConnectionFilterFactory {

    /************************************************
     * (non-Javadoc)
     * @see com.ibm.mashups.proxy.connection.HttpURLConnectionFilterFactory#newConnectionFilter(java.net.URL,
     *  com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration,
     *  com.ibm.mashups.proxy.Context)
     *************************************************
     */
    @Override
    public HttpURLConnectionFilter newConnectionFilter(final URL url, final AjaxProxyConfiguration proxyConfig,
            final Context appCtx) throws IOException {

        // The factory receives (url, proxyConfig, appCtx) but the filter constructor expects (url,
        // appCtx, proxyConfig), hence the reordering.
        return new AuthenticationHeaderFilter(url, appCtx, proxyConfig);
    }
}
