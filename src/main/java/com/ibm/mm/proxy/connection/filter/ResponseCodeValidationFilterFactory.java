/*
 * Builds a new ResponseCodeValidationFilter for each requested URL, so each connection gets its
 * own cached response code and its own forward-http-errors setting, read when the filter is built.
 */
package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilter;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilterFactory;

import java.net.URL;

/**
 * Factory for the {@link ResponseCodeValidationFilter}.
 */
public class ResponseCodeValidationFilterFactory implements HttpURLConnectionFilterFactory {

    @Override
    public HttpURLConnectionFilter newConnectionFilter(URL url, AjaxProxyConfiguration proxyConfig, Context appCtx) {
        // The filter's constructor takes the context before the configuration, the reverse of this
        // method's parameter order.
        return new ResponseCodeValidationFilter(url, appCtx, proxyConfig);
    }
    
}
