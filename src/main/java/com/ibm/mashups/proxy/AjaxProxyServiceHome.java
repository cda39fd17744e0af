package com.ibm.mashups.proxy;

import com.ibm.mashups.proxy.exceptions.AjaxProxyServiceHomeException;

import java.util.Map;
import java.util.Set;

/**
 * Entry point of clients: creates {@link AjaxProxyService}s for the mappings of the proxy
 * configuration.
 */
public interface AjaxProxyServiceHome {

    /**
     * @return a service for the default mapping path
     * @throws AjaxProxyServiceHomeException if the service can't be created
     */
    public AjaxProxyService getAjaxProxyService() throws AjaxProxyServiceHomeException;

    /**
     * @param mappingPath the mapping path, or null for the default one
     * @return a service for the given mapping path
     * @throws AjaxProxyServiceHomeException if the service can't be created
     */
    public AjaxProxyService getAjaxProxyService(String mappingPath) throws AjaxProxyServiceHomeException;

    /**
     * @param rtParms runtime parameters handed to the connection filters through the context
     * @return a service for the default mapping path
     * @throws AjaxProxyServiceHomeException if the service can't be created
     */
    public AjaxProxyService getAjaxProxyService(Map<String, Object> rtParms) throws AjaxProxyServiceHomeException;

    /**
     * @param mappingPath the mapping path, or null for the default one
     * @param rtParms runtime parameters handed to the connection filters through the context
     * @return a service for the given mapping path
     * @throws AjaxProxyServiceHomeException if the service can't be created
     */
    public AjaxProxyService getAjaxProxyService(String mappingPath, Map<String, Object> rtParms) throws AjaxProxyServiceHomeException;

    /**
     * @return the mapping paths of the proxy configuration
     * @throws AjaxProxyServiceHomeException if the configuration can't be loaded
     */
    public Set<String> getMappingPaths() throws AjaxProxyServiceHomeException;
}
