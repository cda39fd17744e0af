package com.ibm.mashups.proxy.connection;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.Mapping;
import com.ibm.mashups.proxy.util.SimpleMap;

import java.net.URL;

/**
 * Base class of the connection filters whose rules come from the proxy configuration.
 */
public abstract class HttpURLConnectionFilterOnConfig extends HttpURLConnectionFilter {

    /**
     * Fixed at construction; getMappings and getRootMapping read it on every call.
     */
    private final AjaxProxyConfiguration proxyConfig;

    /**
     * @param url the URL this filter is made for
     * @param runtimeCtx the runtime context of the request
     * @param proxyConfig the proxy configuration
     */
    public HttpURLConnectionFilterOnConfig(URL url, Context runtimeCtx, AjaxProxyConfiguration proxyConfig) {
        super(url, runtimeCtx);
        this.proxyConfig = proxyConfig;
    }

    protected AjaxProxyConfiguration getConfig() {
        return proxyConfig;
    }

    protected SimpleMap<String, Mapping> getMappings() {
        // Returns the configuration's own mappings, keyed by mapping path.
        return proxyConfig.getMappings();
    }

    protected Mapping getRootMapping() {
        return proxyConfig.getRootMapping();
    }
}
