/*
 * Builds one IPFilter per connection; that filter resolves the target host and checks its address
 * against the configured mapping rules before passing the call along the chain.
 */
package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilter;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilterFactory;

import java.net.URL;

public class IPFilterFactory implements HttpURLConnectionFilterFactory
{
    public HttpURLConnectionFilter newConnectionFilter(URL url, AjaxProxyConfiguration proxyConfig, Context appCtx)
    {
        // The constructor takes the context before the configuration.
        return new IPFilter(url, appCtx, proxyConfig);
    }
}
