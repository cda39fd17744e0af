package com.ibm.mm.proxy;

import com.ibm.mashups.proxy.AjaxProxyService;
import com.ibm.mashups.proxy.AjaxProxyServiceHome;
import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.exceptions.AjaxProxyConfigurationException;
import com.ibm.mashups.proxy.exceptions.AjaxProxyServiceHomeException;
import com.ibm.mm.proxy.extension.ProxyExtensionRegistryHome;
import com.ibm.mm.proxy.util.ContextImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>This is an {@link com.ibm.mashups.proxy.AjaxProxyServiceHome} which can be used by client applications. 
 * It simply creates {@link com.ibm.mashups.proxy.AjaxProxyService}s. In order to do so it uses a 
 * ProxyExtensionRegistryHome to obtain the needed information. Clients have to supply their 
 * own real or simulated implementation of org.eclipse.core.runtime.IExtensionRegistry to be able 
 * to use this code outside of Eclipse in the desktop Java environment. They have to provide the 
 * needed code by implementing this home class' nested Dependencies interface in order to achieve their goal.
 */
public class DefaultAjaxProxyServiceHome 
implements AjaxProxyServiceHome, Constants {
	/**  This is the copyright header used for IBM source code */
	protected static final String COPYRIGHT = Copyright.SHORT;
	private static final String LOG_CLASS = DefaultAjaxProxyServiceHome.class.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);
	private final ProxyExtensionRegistryHome perHome;

	/**
	 * Default public constructor of this AJAX proxy service home. It is meant to be used in Eclipse
	 * as an extension point. Outside of Eclipse its instances have to be created via injection of 
	 * required dependencies through another constructor.
	 */
	public DefaultAjaxProxyServiceHome() {
		// Without injected dependencies the Eclipse-or-placeholder registry lookup of
		// DefaultDependencies is used.
		this(new DefaultDependencies());
	}
	
	/**
	 * Public constructor of this AJAX proxy service home. It is meant to be used from outside of Eclipse. In 
	 * that case the dependencies will be injected into it. It delegates to a ProxyExtensionRegistryHome
	 * that provides all of the needed configuration information for the AjaxProxyServices it creates.
	 * 
	 * @param dependencies container of dependencies the ProxyExtensionRegistryHome needs
	 */
	public DefaultAjaxProxyServiceHome(Dependencies dependencies){
		final boolean trace = LOGGER.isLoggable( LOG_LEVEL );
		if(trace)
			LOGGER.entering( LOG_CLASS, "DefaultAjaxProxyServiceHome(dependencies)", new Object[] {dependencies} );
		// Only checked when assertions are enabled; otherwise null is passed on to getInstance.
		assert(dependencies!=null);
		this.perHome=ProxyExtensionRegistryHome.getInstance(dependencies);
		if(trace)
			LOGGER.exiting( LOG_CLASS, "DefaultAjaxProxyServiceHome(dependencies)", perHome );
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mashups.proxy.AjaxProxyServiceHome#getAjaxProxyService()
	 */
	public AjaxProxyService getAjaxProxyService() throws AjaxProxyServiceHomeException {
		return getAjaxProxyService((String) null);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mashups.proxy.AjaxProxyServiceHome#getAjaxProxyService(java.lang.String)
	 */
	public AjaxProxyService getAjaxProxyService(String mappingPath) throws AjaxProxyServiceHomeException {
		// A fresh, empty parameter map is created per call, so services do not share runtime
		// parameters.
		return getAjaxProxyService(mappingPath, new HashMap<String, Object>());
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashups.proxy.AjaxProxyServiceHome#getAjaxProxyService(java.util.Map)
	 */
	public AjaxProxyService getAjaxProxyService(Map<String, Object> rtParms) throws AjaxProxyServiceHomeException {
		return getAjaxProxyService(null, rtParms);
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashups.proxy.AjaxProxyServiceHome#getAjaxProxyService(java.lang.String, java.util.Map)
	 */
	public AjaxProxyService getAjaxProxyService(String mappingPath, Map<String, Object> rtParms) throws AjaxProxyServiceHomeException {
		final boolean trace = LOGGER.isLoggable( LOG_LEVEL );
		if(trace )
			LOGGER.entering( LOG_CLASS, "getAjaxProxyService(appPath, parameters)", new Object[] {mappingPath} );
		
		// A null mapping path is replaced by the registry's default path before the context is
		// built.
		AjaxProxyService result=getAjaxProxyService( new ContextImpl(resolveMappingPath(mappingPath), rtParms) );
		
		if(trace )
			LOGGER.exiting( LOG_CLASS, "getAjaxProxyService(appPath, parameters)", result );
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashups.proxy.AjaxProxyServiceHome#getMappingPaths()
	 */
	public Set<String> getMappingPaths() throws AjaxProxyServiceHomeException {
		final boolean trace = LOGGER.isLoggable( LOG_LEVEL );
		if(trace )
			LOGGER.entering( LOG_CLASS, "getMappingPaths()", new Object[0] );

        Set<String> mappingPaths = null;

        try {
	        // an empty context is used to get the configuration independent of any mapping
	        final EmptyContext emptyContext = new EmptyContext();
	        final AjaxProxyConfiguration apc = this.perHome.getAjaxProxyConfiguration( emptyContext );
			if (apc==null) {
	        	// A null configuration is turned into an exception so callers never get a null
	        	// set.
	        	throw new AjaxProxyConfigurationException("proxy_configuration_not_loaded_0"); //$NON-NLS-1$
	        }

	        // The returned set is the configuration's key set as is, not a copy.
	        mappingPaths = apc.getMappings().keySet();
        } catch( AjaxProxyConfigurationException e ) {
        	// Configuration failures surface only as AjaxProxyServiceHomeException, wrapping the
        	// original as cause.
        	throw new AjaxProxyServiceHomeException(e);
        }
        
		if(trace )
			LOGGER.exiting( LOG_CLASS, "getMappingPaths()", mappingPaths );
        return mappingPaths;
	}
	
	/**
	 * This is a helper method that actually creates the AjaxProxyService.
	 * @param appCtx Context in which the service shall operate, e.g. in which mapping and which parameters 
	 * @return the configured AjaxProxyService
	 * @throws AjaxProxyServiceHomeException if the AjaxProxyService can't be created
	 */
	protected AjaxProxyService getAjaxProxyService(Context appCtx) throws AjaxProxyServiceHomeException {
		final boolean trace = LOGGER.isLoggable( LOG_LEVEL );
		if(trace )
			LOGGER.entering( LOG_CLASS, "getAjaxProxyService(appCtx)", new Object[] {appCtx} );

		AjaxProxyService result;
		try {
			//CONNECTION_FILTERS are fetched from ProxyExtensionRegistryHome 
			//Their ordering is important for the creation of the chain and must be maintained 
			result=new DefaultAjaxProxyService(appCtx, this.perHome.getConnectionFactories(), this.perHome.getAjaxProxyConfiguration(appCtx));
		} catch (AjaxProxyConfigurationException e) {
			throw new AjaxProxyServiceHomeException(e);
		}

		if(trace )
			LOGGER.exiting( LOG_CLASS, "getAjaxProxyService(appCtx)", result );
		return result;
	}
	
	/**
	 * Resolves the given mappingPath to the defaultMappingPath, if mappingPath is null.
	 * @param mappingPath The path that should be checked for null
	 * @return mappingPath or defaultMappingPath, in case the first method parameter is null
	 * @throws AjaxProxyServiceHomeException if the default mapping path can't be fetched from the extension registry home
	 */
	protected final String resolveMappingPath(final String mappingPath) throws AjaxProxyServiceHomeException {
		String result;
		
		if(mappingPath!=null)
			result=mappingPath;
		else
			result=this.perHome.getDefaultMappingPath();
		
		return result;
	}
	
    // aliasing to the outer dependencies class avoiding "import" and multiple inheritance issues
	// basically it will be another root-level implementation. Clients may provide any subtype of 
    // org.eclipse.core.runtime.IExtensionRegistry as implementation for getExtensionRegistry()
    public interface Dependencies extends ProxyExtensionRegistryHome.Dependencies {
    }
    
    class EmptyContext implements Context {
		public String getMappingPath() {
			return null;
		}

		public Object getParameter(String name) {
			return null;
		}

		public void setParameter(String name, Object value) {
			// empty
		}
    	
	}
}
