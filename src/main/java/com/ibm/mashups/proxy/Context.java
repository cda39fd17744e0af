package com.ibm.mashups.proxy;

/**
 * The runtime context of a proxy request: the mapping path it runs under and its parameters.
 */
public interface Context {

    /**
     * @return the mapping path of the request
     */
    public String getMappingPath();

    /**
     * @param name the parameter name
     * @return the parameter value, or null
     */
    public Object getParameter(String name);

    /**
     * @param name the parameter name
     * @param value the parameter value
     */
    public void setParameter(String name, Object value);
}
