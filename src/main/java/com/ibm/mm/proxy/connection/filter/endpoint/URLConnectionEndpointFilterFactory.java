package com.ibm.mm.proxy.connection.filter.endpoint;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.MetaConstants;
import com.ibm.mashups.proxy.configuration.Policy;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilter;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilterFactory;
import com.ibm.mm.proxy.Constants;
import com.ibm.mm.proxy.configuration.HttpParametersImpl;
import com.ibm.mm.proxy.util.FilterHelper;
import com.ibm.mm.proxy.util.MetaDataInfo;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An object of this class receives requests via the below {@link #newConnectionFilter(java.net.URL, com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration, com.ibm.mashups.proxy.Context)} method, creates the
 * according connection filter for the {@link java.net.URL java.net.URL} instance for this request after some initialization work, and
 * returns that connection filter, which can be used to send the request and iterate over the response.
 * <p>The connection filter gets prepared and injected with a reference to a
 * {@link com.ibm.mm.proxy.connection.filter.endpoint.HttpUrlConnectionManager connection manager}, which is used for the endpoint
 * requests and passed over to the factory method during initialization. For each different mapping path,
 * a connection manager instance is maintained, containing separate configuration values.</p>
 */
public class URLConnectionEndpointFilterFactory implements HttpURLConnectionFilterFactory, MetaConstants,
		Constants {
	/** Copyright statement */
	protected final static String COPYRIGHT = "Licensed Materials - Property of Example Corp. - All Rights reserved.";

	private static final String LOG_CLASS = URLConnectionEndpointFilterFactory.class
			.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

	/**
	 * Connection managers keyed by mapping path. Each entry is created once by
	 * initConnectionManager and then reused for every request on that path.
	 */
	private Map<String, HttpUrlConnectionManager> connMgrs;

	// maintain a list of mappings/policies, that have been logged,
	// in order to avoid multiple log entries, if the same mapping/policy is hit
	// multiple times
	private List<String> unsignedCertPolicies;

	/**
	 * Constructs a <tt>URLConnectionEndpointFilterFactory</tt> instance.
	 */
	public URLConnectionEndpointFilterFactory() {
		super();

		// Both collections are shared by concurrent requests, hence the synchronized wrappers.
		// Check-then-act sequences still need the second check in initConnectionManager.
		connMgrs = Collections.synchronizedMap(new HashMap<String, HttpUrlConnectionManager>());
		unsignedCertPolicies = Collections
		        .synchronizedList(new ArrayList<String>());

	}

	/**
	 * Creates a new connection filter instance, based on this factory object for more details on this object read
	 * {@link URLConnectionEndpointFilterFactory this} class desription.
	 * @see com.ibm.mashups.proxy.connection.HttpURLConnectionFilterFactory#newConnectionFilter(java.net.URL, AjaxProxyConfiguration, Context)  HttpURLConnectionFilterFactory.newConnectionFilter(java.net.URL, AjaxProxyConfiguration, Context)
	 */
	public HttpURLConnectionFilter newConnectionFilter(URL url,
			AjaxProxyConfiguration proxyConfig, Context runtimeCtx)
			throws IOException {

		if (LOGGER.isLoggable(LOG_LEVEL)){
			LOGGER.entering(LOG_CLASS,"newConnectionFilter(url)",new Object[]{url});
		}

		//
		// get the current mapping path out of the runtime context and check
		// whether a connection manager has been already initialized for it
		//
		String mappingPath = runtimeCtx.getMappingPath();
		// Fast path without the lock. Only a request that finds no manager enters the synchronized
		// initializer, which checks again before creating one.
		if(!connMgrs.containsKey(mappingPath)){
			initConnectionManager(proxyConfig, runtimeCtx);
		}

		// Runs on every request, not just the first for a path, so a policy that another URL
		// matches later still gets its own warning.
		trackAcceptanceOfUnsignedCertificates(url, proxyConfig, runtimeCtx);
		HttpUrlConnectionManager connMgr = connMgrs.get(mappingPath);

		// Without a manager no filter is built, and the failure is reported as an IOException.
		if(connMgr == null){
			throw new IOException("A matching connection manager couldn't be acquired for mapping path "+mappingPath+"!");
		}

	    return new URLConnectionEndpointFilter(url, runtimeCtx, proxyConfig, connMgr);

	}

	/**
	 * Keep track of mappings/policies, that have unsigned cert support enabled
	 * during this proxy's runtime.
	 */
	private void trackAcceptanceOfUnsignedCertificates(URL url, AjaxProxyConfiguration proxyConfig, Context runtimeCtx) {
		// The flag is resolved per URL from all metadata levels, so URLs on one mapping path may
		// take it from different policies.
		MetaDataInfo metaDataInfo = FilterHelper.getMetaDataInfoFromAllLevels(
				"unsigned_ssl_certificate_support", url, runtimeCtx,
				proxyConfig);

		String metaDataInfoValue = metaDataInfo.getValue();
		String mappingPath = runtimeCtx.getMappingPath();
		String policy = null;

		// Dedup key: the mapping path alone, or the mapping path, "#" and the policy URL when the
		// value comes from a policy. For example, "/a" and "/a#" plus a policy URL are tracked
		// separately.
		StringBuffer mappingPolicyBuffer = new StringBuffer(mappingPath);
		if(metaDataInfo.getSource() instanceof Policy){
			policy = ((Policy) metaDataInfo.getSource()).getURL();
			mappingPolicyBuffer.append("#");
			mappingPolicyBuffer.append(policy);
		}

		// Each key is warned about at most once for the lifetime of this factory, because the list
		// is never cleared.
		if(isToBeLogged(metaDataInfoValue, mappingPolicyBuffer)){
	    	LOGGER.log(Level.WARNING, "proxy_servlet_init_ssl_unsigned_support_2", new Object[]{mappingPath, policy});
	    	unsignedCertPolicies.add(mappingPolicyBuffer.toString());
		}
	}

	/**
	 * Determines whether a log entry should be made. A log entry will be made
	 * if the parameter "unsigned_ssl_certificate_support" has been enabled
	 * resolved from the current runtime meta data and a log entry for its
	 * current mapping/policy originating from the runtime metadata hasn't
	 * been logged already.
	 * @param metaDataInfoValue
	 * 		the value of the parameter "unsigned_ssl_certificate_support",
	 * 		resolved from the current runtime meta data
	 * @param mappingPolicyBuffer
	 * 		the mapping path, followed by "#" and the policy URL if the value
	 * 		originates from a policy
	 * @return
	 * 		"true" if a log entry should be made, "false" otherwise
	 */
	private boolean isToBeLogged(String metaDataInfoValue,
			StringBuffer mappingPolicyBuffer) {
		// A null value, or any value other than "true" in any case, means not enabled.
		// Locale.ENGLISH keeps the lowercasing independent of the default locale, so "TRUE" still
		// matches under a Turkish default locale.
		return (metaDataInfoValue != null
				&& metaDataInfoValue.toLowerCase(Locale.ENGLISH).equals("true")
				&& !unsignedCertPolicies.contains(mappingPolicyBuffer.toString())
				);
	}


	/**
	 * initializes a connection manager for the given proxy configuration and runtime context  
	 * @param proxyConfig current AHAH proxy configuration
	 * @param runtimeCtx current AHAH runtime context
	 */
	private synchronized void initConnectionManager(AjaxProxyConfiguration proxyConfig, Context runtimeCtx) {


		boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
		if (isLoggable) {
			LOGGER.entering(LOG_CLASS, "initConnectionManager(proxyConfig, runtimeCtx)",
					new Object[] { proxyConfig, runtimeCtx });
		}
		
		//get the current mapping path out of the runtime context and 
		//check whether the proxy configuration has been already initialized 
		String mappingPath = runtimeCtx.getMappingPath();
		// Second check under the lock. Another thread may have created the manager between the
		// caller's containsKey and entering this method. Without this check, a second manager
		// would replace the first.
		if(connMgrs.containsKey(mappingPath)){
			if (isLoggable) {
				LOGGER.log(LOG_LEVEL, "Connectionmanager for mapping {0} is already initialized!",mappingPath);
			}
			if (isLoggable) {
				LOGGER.exiting(LOG_CLASS, "initConnectionManager(proxyConfig, runtimeCtx)");
			}
			return;
		}
	
		// Connection parameters come from the root mapping's metadata. The runtime context only
		// supplies the map key.
		Map<String, String> mappingMetaData = proxyConfig.getRootMapping().getMetaData();

		//init the connection manager
		HttpParametersImpl connMgrParams = new HttpParametersImpl(mappingMetaData);
		

	    
	    if (isLoggable) {
	        LOGGER.log(LOG_LEVEL, "Setting socket timeout to {0} milliseconds", connMgrParams.getSocketTimeout());
	        LOGGER.log(LOG_LEVEL, "Setting connection timeout to {0} milliseconds", connMgrParams.getConnectionTimeOut());
	        LOGGER.log(LOG_LEVEL, "Setting number of retries to {0}", connMgrParams.getNumberOfRetries());
	        LOGGER.log(LOG_LEVEL, "Setting maximum number of connections per host to {0}", connMgrParams.getConnectionsPerHost());
	        LOGGER.log(LOG_LEVEL, "Setting maximum number of total connections to {0}", connMgrParams.getMaxConnections());	       
	    }
	    HttpUrlConnectionManager connectionManager = new HttpUrlConnectionManager(connMgrParams);
	    
	    if(isLoggable){
	        LOGGER.log(LOG_LEVEL, "Created new connection manager: {0}", connectionManager);
	        LOGGER.log(LOG_LEVEL, "Java System Property java.protocol.handler.pkgs: {0}", System.getProperty("java.protocol.handler.pkgs"));

	    }
	    
	    // The manager is stored only after it is fully constructed, so other threads reading the
	    // map never see a half-built entry.
	    connMgrs.put(mappingPath, connectionManager);
	    
		if (isLoggable) {
			LOGGER.exiting(LOG_CLASS, "initConnectionManager(proxyConfig, runtimeCtx)");
		}
	
	}

}
