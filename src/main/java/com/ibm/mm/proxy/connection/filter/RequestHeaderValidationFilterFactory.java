/*
 * Supplies the header-checking filter for each connection, so headers set on a proxied request are
 * checked against the policy before they reach later filters.
 */
package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilter;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilterFactory;

import java.net.URL;

/**
 * Creates one RequestHeaderValidationFilter per connection, reordering the arguments for the
 * constructor.
 */
public class RequestHeaderValidationFilterFactory implements HttpURLConnectionFilterFactory
{
    public HttpURLConnectionFilter newConnectionFilter(URL url, AjaxProxyConfiguration proxyConfig, Context appCtx)
    {
        // The proxy configuration goes to the PolicyHandlingConnectionFilter superclass along with
        // the URL and the context.
        return new RequestHeaderValidationFilter(url, appCtx, proxyConfig);
    }
}
