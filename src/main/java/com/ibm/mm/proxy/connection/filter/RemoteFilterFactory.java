/*
 * Builds one RemoteFilter per connection, which opens the real connection to the URL and forwards
 * the connection calls to it.
 */
package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilter;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilterFactory;

import java.net.URL;

public class RemoteFilterFactory implements HttpURLConnectionFilterFactory
{
    public HttpURLConnectionFilter newConnectionFilter(URL url, AjaxProxyConfiguration proxyConfig, Context appCtx)
    {
        // The configuration is not passed on, because RemoteFilter takes only the URL and the
        // context.
        return new RemoteFilter(url, appCtx);
    }

}
