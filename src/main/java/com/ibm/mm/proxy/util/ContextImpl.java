/*
 * Carries a mapping path and a parameter map, and reads and writes parameters directly on the map
 * given at construction.
 */
package com.ibm.mm.proxy.util;

import com.ibm.mashups.proxy.Context;

import java.util.Map;

/**
 * Implementation of the Context interface
 * 
 */
public class ContextImpl implements Context
{
    private final String mappingPath;
    private final Map<String,Object> parameters;
    
    public ContextImpl(String mappingPath, Map<String,Object> parameters)
    {
        this.mappingPath = mappingPath;
        // The map reference is kept as given, so setParameter writes show up in the caller's map.
        this.parameters = parameters;
    }

    public String getMappingPath()
    {
        return mappingPath;
    }
    
    @Override
    public String toString() {
        // A null mapping path makes this throw NullPointerException.
        return this.mappingPath.toString();
    }
    
    public Object getParameter(String name)
    {
        return parameters.get(name);
    }
    
    public void setParameter(String name, Object value)
    {
        parameters.put(name, value);
    }
}
