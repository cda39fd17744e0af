/*
 * Builds one MappingFilter per connection; that filter fails the request as forbidden when no
 * mapping is configured for its mapping path.
 */
package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilter;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilterFactory;

import java.net.URL;

public class MappingFilterFactory implements HttpURLConnectionFilterFactory
{
    public HttpURLConnectionFilter newConnectionFilter(URL url, AjaxProxyConfiguration proxyConfig, Context appCtx)
    {
        // The arguments are reordered to fit the constructor.
        return new MappingFilter(url, appCtx, proxyConfig);
    }
}
