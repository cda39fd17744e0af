package com.ibm.mm.proxy.extension.util;

import com.ibm.mashups.proxy.AjaxProxyServiceHome;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Allows to access the default AjaxProxyServiceHome implementation.
 * 
 * Uses JNDI to resolve the IExtensionRegistry instance and requests access to
 * the com.ibm.mm.proxy.common.defaultAjaxProxyServiceHome extension.
 * 
 */
public class Helper{

    protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, "
            + ", (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved."
            + " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule"
            + " Contract with IBM Corp.";

    private static final String LOG_CLASS = Helper.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

    private static final String ATTR_CLASS = "class";
 
    public static AjaxProxyServiceHome getDefaultAjaxProxyServiceHome()
    {
        return getAjaxProxyServiceHome("com.ibm.mm.proxy.common.defaultAjaxProxyServiceHome");
    }
    
    public static AjaxProxyServiceHome getAjaxProxyServiceHome(String id)
    {
        IExtensionPoint xpt= null;
        IExtensionRegistry registry=null;
        
        AjaxProxyServiceHome aps=null;
        // The JNDI registry is tried first; if it is absent or lacks the extension point, the
        // platform registry is used instead.
        registry=getExtensionRegistry(true);
        if(registry!=null)
        {
            xpt=registry.getExtensionPoint("com.ibm.mm.proxy.common.ajaxProxyServiceHome");
        }
        if (xpt==null)
        {
            registry=getExtensionRegistry(false);
            // Without a platform registry there is no extension point either, which is logged below.
            xpt=registry!=null ? registry.getExtensionPoint("com.ibm.mm.proxy.common.ajaxProxyServiceHome") : null;
        }
        if(xpt!=null)
        {
            // get the requested extension
            IExtension ext = xpt.getExtension(id);
            if (ext != null) 
            {
                // A CoreException from creating the class is logged, and the caller receives null.
                try{
                aps=getAjaxProxyServiceHome(ext);
                }catch(CoreException e)
                {
                    //CORE Exception raised trying to get AjaxProxyServiceHome Implementation
                    LOGGER.log(Level.WARNING, "Could not instantiate AjaxProxyServiceHome " + id + ".", e);
                }
            }
        }
        else
        {
           LOGGER.warning("Extension point com.ibm.mm.proxy.common.ajaxProxyServiceHome not found." );
           aps= null;
        }

        // Null when the extension point, the extension with this id, or its executable class
        // cannot be obtained.
        return aps;
    }
    
    
    /**
     * Obtains the instance of the IExtensionRegistry. 
     * 
     * In most cases this will be the registry instance that is obtained using JNDI.
     * If no instance can be obtained from JNDI then Platform.getExtensionRegistry() is used.
     * 
     * @return the extension registry
     */
    public static IExtensionRegistry getExtensionRegistry() 
    {
    	IExtensionRegistry registry = null;
    	
    	// Falls back to Platform.getExtensionRegistry() only when the JNDI lookup yields null or
    	// throws.
    	registry = getExtensionRegistry(true);
    	
    	if ( registry == null )
    	{
    		registry = getExtensionRegistry(false);	
    	}
    	
    	return registry;
    }
    
    /**
     * Obtains the instance of the IExtensionRegistry. If useJndi of true is specified
     * the instance is obtained from the JNDI context.
     * 
     * @param useJndi use a JNDI lookup to obtain the IExtensionRegistry instance
     * @return the extension registry
     */
    public static IExtensionRegistry getExtensionRegistry (boolean useJndi) 
    {
    	IExtensionRegistry registry = null;
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) LOGGER.entering(LOG_CLASS,"getExtensionRegistry(useJNDI)",  new Object[] { Boolean.valueOf(useJndi) });

        if ( useJndi )
        {
            // Any Throwable, including a missing naming context or a failed cast, is caught and
            // logged at FINER, leaving the registry null.
            try {
                InitialContext ic = new InitialContext();
                registry = (IExtensionRegistry)ic.lookup("services/extensionregistry/global");
            } catch (Throwable e) {
                if (isLoggable) LOGGER.logp(LOG_LEVEL, LOG_CLASS, "getExtensionRegistry(useJNDI)", "Extension registry lookup failed. ",
                        e);
            }  
        }
        else
        {
        	registry = Platform.getExtensionRegistry();
        }
        
        if (isLoggable) LOGGER.exiting(LOG_CLASS,"getExtensionRegistry(useJNDI)", registry);
        
        return registry;
    }    
    private static AjaxProxyServiceHome getAjaxProxyServiceHome(IExtension ext) throws CoreException
    {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) LOGGER.entering(LOG_CLASS,"getAjaxProxyServiceHome(ext)", new Object[] { ext });
        AjaxProxyServiceHome aps;
        // Only the first configuration element is used; an extension without elements makes ce[0]
        // throw ArrayIndexOutOfBoundsException, which is not caught by the caller.
        final IConfigurationElement[] ce = ext.getConfigurationElements();
        // Instantiates the class named by the "class" attribute; the cast throws
        // ClassCastException if it does not implement AjaxProxyServiceHome.
        aps = (AjaxProxyServiceHome) ce[0].createExecutableExtension(ATTR_CLASS);        
        if (isLoggable) LOGGER.exiting(LOG_CLASS, "getAjaxProxyServiceHome(ext)", aps);
        return aps;
    }
}
