/*
 * Serves proxied connections for one mapping context. Each createConnection call hands its URL to
 * the ConnectionChainFactory built once in the constructor from the runtime context, configuration
 * and ordered filter factories. getMappingURL finds the mapping for the context's mapping path in
 * the configuration and reports its URL, giving null when there is no such mapping or its URL is
 * empty. The three final fields are set once and read by both methods.
 */
package com.ibm.mm.proxy;

import com.ibm.mashups.proxy.AjaxProxyService;
import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.MappingURLProvider;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.Mapping;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilterFactory;
import com.ibm.mm.proxy.connection.ConnectionChainFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default AJAX proxy service implementation.
 * 
 *
 */
public class DefaultAjaxProxyService implements AjaxProxyService, MappingURLProvider {
	/**  This is the copyright header used for IBM source code */
	protected static final String COPYRIGHT = Copyright.SHORT;
	private static final String LOG_CLASS = DefaultAjaxProxyService.class.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);
	private final ConnectionChainFactory connChain;
	private final AjaxProxyConfiguration proxyConfig;
	private final Context runtimeCtx;
	
	/**
	 * Default Constructor for chains of HttpURLConnections.
	 */
	public DefaultAjaxProxyService( Context runtimeCtx,
	                                List<HttpURLConnectionFilterFactory> connectionFilterFactories, 
	                                AjaxProxyConfiguration proxyConfig) {
		final boolean trace = LOGGER.isLoggable( LOG_LEVEL );
		if( trace )
			LOGGER.entering( LOG_CLASS, "DefaultAjaxProxyService()", new Object[0] );
        
		// The filter factory list is passed through in its given order, because the chain factory
		// builds the connection chain from it.
		this.connChain = new ConnectionChainFactory( runtimeCtx, proxyConfig, connectionFilterFactories );
        this.proxyConfig = proxyConfig;
        this.runtimeCtx = runtimeCtx;
        if( trace )
			LOGGER.exiting( LOG_CLASS, "DefaultAjaxProxyService()" );
	}
		
	/* (non-Javadoc)
	 * @see com.ibm.mashups.proxy.AjaxProxyService#createConnection(java.net.URL)
	 */
	@Override
	public HttpURLConnection createConnection(URL url) throws IOException {
		// Any IOException raised while building the chain goes straight to the caller.
		return this.connChain.createChain(url);
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashups.proxy.MappingURLProvider#getMappingURL()
	 */
	public String getMappingURL() {
        String mappingURL = null;
        final Mapping mapping = proxyConfig.getMappings().get( runtimeCtx.getMappingPath() );

        if( mapping == null ) {
        	mappingURL = null;
        } else {
        	mappingURL = mapping.getURL();
        	// Turns an empty URL into null, so a mapping whose URL is "" reads the same as no
        	// mapping. The null-safe equals also lets a null URL from getURL pass through as null.
        	if( "".equals(mappingURL) )
        		mappingURL = null;
        }
        
        return mappingURL;
	}
}
