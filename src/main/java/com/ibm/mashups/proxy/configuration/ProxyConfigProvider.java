package com.ibm.mashups.proxy.configuration;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.exceptions.AjaxProxyConfigurationException;

/**
 * Provides the proxy configuration; registered at the extension point
 * <tt>com.ibm.mm.proxy.common.configProvider</tt>.
 */
public interface ProxyConfigProvider {

    /**
     * @param ctx the runtime context
     * @return the proxy configuration
     * @throws AjaxProxyConfigurationException if the configuration can't be loaded
     */
    public AjaxProxyConfiguration getConfiguration(Context ctx) throws AjaxProxyConfigurationException;

    /**
     * @return the mapping path used when a service is asked for without one
     */
    public String getDefaultMappingPath();
}
