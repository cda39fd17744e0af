package com.ibm.mashups.proxy.connection;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;

import java.io.IOException;
import java.net.URL;

/**
 * Creates one kind of connection filter; registered at the extension point
 * <tt>com.ibm.mm.proxy.common.httpURLConnectionFilterFactory</tt> with an ordinal that gives the
 * filter's place in the chain.
 */
public interface HttpURLConnectionFilterFactory {

    /**
     * @param url the URL the filter is made for
     * @param proxyConfig the proxy configuration
     * @param runtimeCtx the runtime context of the request
     * @return a new connection filter
     * @throws IOException if the filter can't be created
     */
    public HttpURLConnectionFilter newConnectionFilter(URL url, AjaxProxyConfiguration proxyConfig, Context runtimeCtx)
            throws IOException;
}
