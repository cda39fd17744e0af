package com.ibm.mm.proxy.extension;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.ProxyConfigProvider;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilterFactory;
import com.ibm.mashups.proxy.exceptions.AjaxProxyConfigurationException;
import com.ibm.mashups.proxy.exceptions.AjaxProxyServiceHomeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;

/**
 * This class represents a registry of extensions to the endpoints proxy microkernel.
 */
public class ProxyExtensionRegistryHome {
    /*
     ***********************************************************************
     * Constant definitions                                                *
     ***********************************************************************
     */
    
    /**
     * Interface classes implement to provide dependency injection.  
     */
    public interface Dependencies {
    	/** Returns the Equinox extension registry  */
    	IExtensionRegistry getExtensionRegistry(); 
    }
        
    /** Log support */
    private static final String LOG_CLASS = ProxyExtensionRegistryHome.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);
  
    /*
     ***********************************************************************
     * Member variable declarations                                        *
     ***********************************************************************
     */
    
    /** Dependencies */
    private final IExtensionRegistry extReg;
    
    /** Common proxy extension point, attributes and child element ids. */
    public static final String ATTR_CLASS       = "class";
    public static final String ATTR_ID          = "id";
    public static final String ATTR_ORDINAL     = "ordinal";
    public static final String CHAIN_ELEMENT    = "factory";

    /** Common proxy extension point ids. */
    public static final String CONFIG_PROVIDER  = "provider";
    
    /** Interface dependencies */
    public static final String DEP_PROVIDER     = "provider";		

    /** Proxy configuration provider. */
    private ProxyConfigProvider configProvider;
    
    /** Connection filter factories */
    private final List<HttpURLConnectionFilterFactory> connFactories;

    /** ProxyExtensionRegistryHome is simulated singleton. */
    protected static ProxyExtensionRegistryHome singleton = null;

    /*
     ***********************************************************************
     * Method implementations                                              *
     ***********************************************************************
     */
    
	/** 
	 * Get the unique instance.
	 */	
	public static synchronized ProxyExtensionRegistryHome getInstance(Dependencies deps) {
		// Synchronized, so one instance is built and registers its change listener. Only the first
		// call's deps are used; later deps are ignored.
		if (singleton == null) {
			singleton = new ProxyExtensionRegistryHome(deps);
		} 
		return singleton;
	}
    
	/**
	 * Protected constructor.
	 * @param deps Dependencies class containing the shared proxy microkernel Equinox extension registry.
	 */
    protected ProxyExtensionRegistryHome(Dependencies deps) {       
        assert (deps != null);
        final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
        
       	if (isFiner) {
    		LOGGER.entering(LOG_CLASS, "ProxyExtensionRegistryHome()", new Object[0]); //$NON-NLS-1$
		}
       	
		/* Set the shared extension registry. */
		this.extReg = deps.getExtensionRegistry();
		assert (this.extReg != null);
		
		/* Initialize local variables. */
		connFactories = new ArrayList<HttpURLConnectionFilterFactory>();
		// One scratch list is shared by both loaders. Each loader clears it before filling it.
		List<IConfigurationElement> celements = new ArrayList<IConfigurationElement>();
		
		/* Get configuration provider. */
		loadConfigProvider(celements);
		
		/* Get connection filter factories. */
		loadConnectionFilterFactories(celements);
		
		/* Register a Eclipse Change Listener with the registry. */
		IRegistryChangeListener listener = new RegistryChangeListener();
		// The listener is registered only after both loads, so events from the initial load are
		// not seen. A change made between the loads and this registration is missed until the next
		// event.
		extReg.addRegistryChangeListener(listener, "com.ibm.mm.proxy.common");

		if (isFiner) {
	        LOGGER.exiting(LOG_CLASS, "ProxyExtensionRegistryHome()"); //$NON-NLS-1$
		}
    }
    
  	/**
  	 * Get a list of all registered connection factories.
     * 
     * @return List of registered connection factories.
	 * @exception AjaxProxyServiceHomeException No factories found while a config provider is loaded.
	 */
	public List<HttpURLConnectionFilterFactory>	getConnectionFactories() 
	throws AjaxProxyServiceHomeException {
		final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
		
        if (isFiner) {
            LOGGER.entering(
                    LOG_CLASS,
                    "getConnectionFactories()", //$NON-NLS-1$
                    new Object[0]);
        }
        
        /* Make sure we have connection factories. */
        if ((connFactories.isEmpty()) && (configProvider != null)) {
	        throw new AjaxProxyServiceHomeException("Connection filter factories not found.");
        }
            
        if (isFiner) {
            LOGGER.exiting(
                    LOG_CLASS,
                    "getConnectionFactories()",
                    connFactories); //$NON-NLS-1$
        }
        
		// This returns the live internal list, and a later registry event clears and refills it in
		// place.
		return connFactories;
	}
	
	/** 
	 * Get a proxy configuration.
     * 
     * @param ctx Context containing session information.
 	 * @exception AjaxProxyConfigurationException Error loading the requested proxy configuration
	 * @exception AjaxProxyServiceHomeException Error retrieving the proxy service home
     */
    public AjaxProxyConfiguration getAjaxProxyConfiguration(Context ctx) 
   	throws AjaxProxyConfigurationException, AjaxProxyServiceHomeException {
        final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
        
        if (isFiner) {
            LOGGER.entering(
                    LOG_CLASS,
                    "getAjaxProxyConfiguration()", //$NON-NLS-1$
                    new Object[0]);
        }
        
        // Throws AjaxProxyServiceHomeException when no provider is loaded, for example after a
        // removal event.
        AjaxProxyConfiguration apc = this.getConfigProvider().getConfiguration(ctx);
        
        if (isFiner) {
            LOGGER.exiting(
                    LOG_CLASS,
                    "getAjaxProxyConfiguration()",
                    apc);
        }
        
        return apc;
    }
    
 	/**
 	 * Get default mapping (relative to the request URI) to access the replay service 
 	 * and default (replay application) configuration.
 	 * 
 	 * @return The default servlet path.
 	 * @exception AjaxProxyServiceHomeException If an error occurs trying to retrieve the default mapping.
 	 */
	public String getDefaultMappingPath() throws AjaxProxyServiceHomeException {
	    final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
	    
	    if (isFiner) {
	    	LOGGER.entering(LOG_CLASS, "getDefaultMappingPath()");
	    }
	    
	    String path = getConfigProvider().getDefaultMappingPath();
	    
	    if (isFiner) {
	    	LOGGER.exiting(LOG_CLASS, "getDefaultMappingPath()", path);
	    }
	    
	    return path;
	}

    /** 
     * 
     * The configuration provider extension is an optional. While ideally 
     * there should be only one config provider available, this framework is
     * designed to execute the first one found.
     * 
     * @param celements Configuration elements.
     */
    private synchronized void loadConfigProvider(List<IConfigurationElement> celements) {
        final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
                
        if (isFiner) {
            LOGGER.entering(
                    LOG_CLASS,
                    "loadConfigProvider()");
        }
        
        // Earlier contents are discarded, so the caller's list holds only this extension point's
        // elements.
        celements.clear();
        getConfigurationElements(celements, CONFIG_PROVIDER, "com.ibm.mm.proxy.common.configProvider");
        
        if (!celements.isEmpty()) { 
            try {
                ExtensionProxy<ProxyConfigProvider> ep =
                    new ExtensionProxy<ProxyConfigProvider> (ATTR_CLASS, celements.get(0));
                this.configProvider = ep.getExtension();
            } catch (CoreException e) {
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "Could not instantiate ProxyConfigProvider.", e);
                }
            }
        
        } else {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, "ProxyConfigProvider not found.");
            }  
        }
            
        if (isFiner) {
            LOGGER.exiting(
                    LOG_CLASS,
                    "loadConfigProvider()", 
                    this.configProvider);
        }
    }
    
    /** 
     * Unload the configuration provider caused by change events.
     */
    private synchronized void resetConfigProvider() {
        final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
    
        if (isFiner) {
            LOGGER.entering(
                    LOG_CLASS,
                    "resetConfigProvider()");
        }
        
        this.configProvider = null;
    }
    
    /** 
     * There may be 0 to many connection filter factories in any given 
     * registry. The factories are resolved from their configuration
     * elements upon every registry reset and ordered by their ordinal.
     * 
     * @param celements Configuration elements
     */
    private synchronized void loadConnectionFilterFactories(List<IConfigurationElement> celements) {
        final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
      
        if (isFiner) {
            LOGGER.entering(
                    LOG_CLASS,
                    "loadConnectionFilterFactories()");
        }
        
        celements.clear();
        getConfigurationElements(celements, CHAIN_ELEMENT, "com.ibm.mm.proxy.common.httpURLConnectionFilterFactory");
        
        /* Create a two dimensional array of hash codes and ordinal values.
         * This array will be used in a comparator to order the connection
         * filter factories.
         */
        int[][] ordinals = new int[celements.size()][2];
        int factIdx = 0;
        
        /* Construct the connection filter factories. */
        for (IConfigurationElement celem : celements) {
            try {
                ExtensionProxy<HttpURLConnectionFilterFactory> ep =
                    new ExtensionProxy<HttpURLConnectionFilterFactory>(ATTR_CLASS, celem);
                HttpURLConnectionFilterFactory connectionFilterFactory = ep.getExtension();
                String sOrdinal = getAttribute(ATTR_ORDINAL, ep.getConfigurationElement(), true);
                if (isFiner) {
                	LOGGER.log(
        				LOG_LEVEL, "Found ordinal {0} for connection {1}", new Object[] {sOrdinal, connectionFilterFactory});
                }
                // Throws NumberFormatException if the ordinal is missing (getAttribute returns
                // null) or not an integer; that factory is skipped, as one that cannot be created.
                int ordinal = Integer.parseInt(sOrdinal);
                // Factories are matched to their ordinal by hashCode, not by identity. Two
                // factories with equal hash codes both get the ordinal of the first matching row.
                ordinals[factIdx][0] = connectionFilterFactory.hashCode();
                ordinals[factIdx][1] = ordinal;
                this.connFactories.add(connectionFilterFactory);
            } catch (CoreException e) {
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "Could not instantiate HttpURLConnectionFilterFactory.", e);
                }
            } catch (NumberFormatException e) {
                LOGGER.log(Level.WARNING, "Missing or invalid ordinal of HttpURLConnectionFilterFactory.", e);
            }
            // The index advances even when construction failed, so the ordinals array keeps one
            // row per configuration element. A failed element leaves a row of zeros, and a factory
            // whose hashCode is 0 would match that row.
            factIdx++;         
        } 

        /* Order the connection filter factories. */
        Collections.sort(this.connFactories, new ConnFactoryComparator(ordinals));
        
        /* Display ordered connection factories. */
        if (isFiner) {
        	LOGGER.log(LOG_LEVEL, "ConnectionFactories follow:");
        	for (HttpURLConnectionFilterFactory f : connFactories) {
            	LOGGER.log(LOG_LEVEL, "{0}", f);
        	}
        }
        
        if (isFiner) {
            LOGGER.exiting(
                    LOG_CLASS,
                    "loadConnectionFilterFactories()");
        }
    }
    
    /** 
     * Unload the connection factories when they have become stale.
     */
    private synchronized void resetConnectionFilterFactories() {
        if (LOGGER.isLoggable(LOG_LEVEL)) {
            LOGGER.entering(
                LOG_CLASS,
                "resetConnectionFilterFactories()");
        }
        
        // The list object itself is kept, so references already handed out by
        // getConnectionFactories see it empty.
        this.connFactories.clear();
    }    
    
	/**
     * Get the configuration provider extension which allows the underlying
     * implementation to customize the way AJAX Proxy configurations 
     * are loaded.
     * @return Reference to the singleton configuration provider.
     * @exception AjaxProxyServiceHomeException Can not find config provider.
    */
    private ProxyConfigProvider getConfigProvider()
    throws AjaxProxyServiceHomeException {
        final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
        
        if (isFiner) {
        	LOGGER.entering(LOG_CLASS, "getConfigProvider()", new Object[0]);
        }
    
        /* Make sure we have a configuration provider. */
        if (configProvider == null) {
        	throw new AjaxProxyServiceHomeException("No config provider found.");
        }
        
        if (isFiner) {
        	LOGGER.exiting(LOG_CLASS, "getConfigProvider()", configProvider);
        }
        
        return configProvider;
    }

    /** 
     * Add an extension to the Service Home to make it available for further lookups.
     * This method is called when the extension point load has already been
     * synchronized, so no need to get a lock here.
     * 
     * @param ext IExtension object.
     */
    private void addExtension(IExtension ext) {
        final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
        
        if (isFiner) {
            LOGGER.entering(
                    LOG_CLASS,
                    "addExtension(IExtension)",
                    new Object[] {ext.getUniqueIdentifier(), ext.getExtensionPointUniqueIdentifier()}); //$NON-NLS-1$
        }

        List<IConfigurationElement> celements = new ArrayList<IConfigurationElement>();
        String id = ext.getExtensionPointUniqueIdentifier();
        
        /* Config provider extension changes trigger a reset of the all registered config providers. */
        if ("com.ibm.mm.proxy.common.configProvider".equals(id)) {
            this.resetConfigProvider();
            this.loadConfigProvider(celements);
        } else if ("com.ibm.mm.proxy.common.httpURLConnectionFilterFactory".equals(id)) {
            // The clear must come before the reload, because the comparator only knows the newly
            // built ordinals.
            this.resetConnectionFilterFactories(); 
            this.loadConnectionFilterFactories(celements);
        }
        
        if (isFiner) {
            LOGGER.exiting(LOG_CLASS, "addExtension(IExtension)");
        }
    }
    
    /**
     * This operator uncaches data about the extension which is being unloaded.
     * 
     * @param ext Extension being removed.
     */
    private void removeExtension(IExtension ext) {
        final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
        
        if (isFiner) {
            LOGGER.entering(LOG_CLASS, "removeExtension(IExtension)", 
                    ext.getUniqueIdentifier());
        }
               
        List<IConfigurationElement> celements = new ArrayList<IConfigurationElement>();
        final String id = ext.getExtensionPointUniqueIdentifier();
        
        /* Config provider extension changes trigger a reset of 
         * the all registered config providers. */
        if ("com.ibm.mm.proxy.common.configProvider".equals(id)) {
            // The remaining extensions are loaded again, as on an addition.
            this.resetConfigProvider();                
            this.loadConfigProvider(celements);
        } else if ("com.ibm.mm.proxy.common.httpURLConnectionFilterFactory".equals(id)) {
            this.resetConnectionFilterFactories();
            this.loadConnectionFilterFactories(celements);
        }
    }
    
    /**
     * Eclipse registry change event.
     * @param event Registry change event.
     */
    private synchronized void onRegistryChanged(IRegistryChangeEvent event) {    
        final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
        
        if (isFiner) {
            LOGGER.entering(
                LOG_CLASS,
                "onRegistryChanged(event)",
                new Object[] {event});
        }
    
        /* Scanning for Proxy extensions. */

        for (IExtensionDelta delta : event.getExtensionDeltas()) {
            switch ( delta.getKind() ) {
            case IExtensionDelta.ADDED:
                addExtension( delta.getExtension() );
                break;
                
            case IExtensionDelta.REMOVED:
                removeExtension( delta.getExtension() ); 
                break;
            }      
        }
        
        if (isFiner) {
            LOGGER.exiting(
                LOG_CLASS,
                "onRegistryChanged(event)",
                this);
        }
    }
    
    /**
     * Retrieve the configuration elements from a given extension point.
     *
     * @param celements List where to stuff the elements
     * @param elementName Child element to retrieve within the given extension point
     * @param extId Extension Point id to load
     * @return List of configuration elements
     */
    private List<IConfigurationElement> getConfigurationElements(
            List<IConfigurationElement> celements, String elementName, String extId) {
        assert celements != null;
        assert elementName != null;
        
        final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
        
        if (isFiner) {
            LOGGER.entering(
                LOG_CLASS,
                "getConfigurationElement(Collection, String, String)",
                new Object[] {elementName, extId});
        }
        
        // A null extension point id adds nothing. A point the registry does not know also adds
        // nothing, because the IExtensionPoint overload skips null.
        if (extId != null) {
        	getConfigurationElements(celements, elementName, extReg.getExtensionPoint(extId));
        }
        
        if (isFiner) {
            LOGGER.exiting(
                LOG_CLASS,
                "getConfigurationElement(Collection, String, String)",
                celements.size()); 
        }
        return celements;
    }
    
    /**
     * Retrieve the configuration elements from a given extension. 
     *
     * @param celements List where to stuff the elements
     * @param elementName Child element to retrieve for all extensions
     * @param ext Extension to load
     * @return List of configuration elements
     */
    private static List<IConfigurationElement> getConfigurationElements(
            List<IConfigurationElement> celements, String elementName, IExtension ext ) {
        assert celements != null;
        assert elementName != null;
        
        final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);

        // Invalid or null extensions are skipped, since reading an invalid extension's elements
        // would throw.
        if (ext != null && ext.isValid()) {
	        for (IConfigurationElement celem : ext.getConfigurationElements()) {
	            // Only child elements with the requested name are kept, for example "factory"
	            // under the filter factory point.
	            if (celem != null && celem.isValid() 
	                    && elementName.equals(celem.getName())) {
	                if (isFiner) {
	                    LOGGER.log(
	                            LOG_LEVEL, 
	                            "Adding configuration element for extension {1}", 
	                            new Object[] {celem, ext.getUniqueIdentifier()});
	                }
	                celements.add(celem);
	            }
	        }
        }
        
        return celements;
    }
    
    /**
     * Retrieve the configuration elements from the given extensions. 
     *
     * @param celements List where to stuff the elements
     * @param elementName Child element to retrieve for all extensions
     * @param extensions Extensions to load
     * @return List of configuration elements
     */
    private static List<IConfigurationElement> getConfigurationElements(
            List<IConfigurationElement> celements, String elementName, 
            IExtension[] extensions) {
        assert celements != null;
        assert elementName != null;
        
        final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);

        if (extensions != null) {
	        for (IExtension ext : extensions) {
	            getConfigurationElements(celements, elementName, ext);
	        }
        } else {
        	if (isFiner) {
        		LOGGER.log(LOG_LEVEL, "No extensions found.");
        	}
        }
        
        return celements;
    }
  
    /**
     * Retrieve the configuration elements from a given extension point. 
     *
     * @param celements List where to stuff the elements
     * @param elementName Child element to retrieve for all extensions
     * @param extensionPoint Extension point to load
     * @return List of configuration elements
     */
    private static List<IConfigurationElement> getConfigurationElements(
            List<IConfigurationElement> celements, String elementName, 
            IExtensionPoint extensionPoint) {
        assert celements != null;
        assert elementName != null;

        if (extensionPoint != null) {
            getConfigurationElements(celements, elementName, extensionPoint.getExtensions());
        }
        return celements;
    }
    
    /**
     * Extract the string attribute assuming the key identifying it has already been 
     * constructed.
     *
     * @param key Attribute name to be stripped
     * @param ce Configuration element from which it is to be stripped
     * @param bWarn If true, log a message when the attribute is not found on the element
     * @return Trimmed and interned string
     */
    private String getAttribute(String key, IConfigurationElement ce, boolean bWarn) {
        final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
        
        if (isFiner) {
            LOGGER.entering(
                LOG_CLASS,
                "getAttribute(key, ce, bWarn)",
                new Object[] {key, ce, bWarn});
        }
        
        String value = ce.getAttribute(key);
        // Missing, empty and whitespace-only values all come back as null. The second check
        // catches values that are empty after trimming.
        if (value != null && value.length() > 0) {
            value = value.trim().intern();
            if (value != null && value.length() > 0) {
                if (isFiner) {
                    LOGGER.exiting(
                        LOG_CLASS,
                        "getAttribute(key, ce, bWarn)",
                        value); 
                }
                return value;
            }
        }
        
        if (bWarn) {
            // The warning is logged at INFO, not WARNING.
            LOGGER.log(Level.INFO,
                    "Attribute [{0}] missing for config element [{1}] in extension [{2}] for extension point [{3}].",  //$NON-NLS-1$
                    new Object[] {key, ce.getName(), ce.getDeclaringExtension().getUniqueIdentifier(), 
                    ce.getDeclaringExtension().getExtensionPointUniqueIdentifier() });
        }
        
        if (isFiner) {
            LOGGER.exiting(
               LOG_CLASS,
               "getAttribute(key, ce, bWarn)");
        }
        return null;
    }

	/*
     ***************************************************************
     * Inner classes                                               *
     ***************************************************************
     */
    
    /**
     * This implementation is responsible for resetting any cached data when a
     * registry change occurs.
     */
    private final class RegistryChangeListener implements IRegistryChangeListener {
        public void registryChanged(IRegistryChangeEvent event) {
            final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
            
            if (isFiner) {
                LOGGER.entering(
                    LOG_CLASS,
                    "registryChanged(event)",
                    new Object[] {event});
            }
            
            // This runs the synchronized handler, so registry events are serialized with the load
            // and reset methods.
            onRegistryChanged(event);            
            
            if (isFiner) {
                LOGGER.exiting(
                    LOG_CLASS,
                    "registryChanged(event)");
            }
        }
    }

    /**
     * This comparator is used to order an array of connection factories 
     * by the ordinal attribute of their configuration elements.
     */
    private final class ConnFactoryComparator implements Comparator<HttpURLConnectionFilterFactory> {
        int[][] ordinals;
        
        public ConnFactoryComparator(int[][] ordinals) {
            this.ordinals = ordinals;
        }
        
        public int compare(HttpURLConnectionFilterFactory o1, HttpURLConnectionFilterFactory o2) {
            final boolean isFiner = LOGGER.isLoggable(LOG_LEVEL);
            
            if (isFiner) {
                LOGGER.entering(
                    LOG_CLASS,
                    "compare(o1, o2)",
                    new Object[] { o1, o2 });
            }
            
            int ord1 = -1; 
            int ord2 = -1;
            
            /* Match the object to the hash code in order to 
             * extract it's ordinal value. */
            for (int i=0; i<ordinals.length; i++) {
                if (ord1 == -1) {
                    int hash = o1.hashCode();
                    if (ordinals[i][0] == hash) {
                        ord1 = ordinals[i][1];
                    }
                }              
                if (ord2 == -1) {
                    int hash = o2.hashCode();
                    if (ordinals[i][0] == hash) {
                        ord2 = ordinals[i][1];
                    }
                }              
                if (ord1 > -1 && ord2 > -1) {
                    break;
                }
            }
            
            if (isFiner) {
                LOGGER.log(
                	LOG_LEVEL, "Ordinal 1: {0}; Ordinal 2: {1}", new Object[] {ord1, ord2});
            }
            
            // Ascending order. For example, ordinals 10 and 5 give 1, so the factory with ordinal
            // 5 comes first. Equal ordinals give 0, and Collections.sort is stable, so ties keep
            // the registry order.
            int retval = ord1 < ord2 ? -1 : ord1 == ord2 ? 0 : 1;
            
            if (isFiner) {
                LOGGER.exiting(
                    LOG_CLASS,
                    "compare(o1, o2)", 
                    retval); 
            }
             
            return retval;
        }
    }
}
