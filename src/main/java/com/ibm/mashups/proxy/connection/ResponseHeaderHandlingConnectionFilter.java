package com.ibm.mashups.proxy.connection;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mm.proxy.CaseInsensitiveMap;
import com.ibm.mm.proxy.Copyright;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This abstract class is to be used as the superclass to other filters that
 * want to operate on the HTTP response headers before this information is
 * returned to the user of a HttpURLConnection object. It not only takes care
 * of initializing the headers, but also abstracts away higher level logic
 * that would be needed before this information is returned.
 *
 */
public abstract class ResponseHeaderHandlingConnectionFilter 
extends PolicyHandlingConnectionFilter {
	/**  This is the copyright header used for IBM source code */
	protected static final String COPYRIGHT = Copyright.SHORT;
	private static final String LOG_CLASS = ResponseHeaderHandlingConnectionFilter.class.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

	/**
	 * Lazily built on first header access and rebuilt after setError; null means not yet
	 * initialized.
	 */
	private Map<String, List<String>> responseHeaders;
	
	/**
	 * Constructor
	 *
	 * @param url       the URL of the connected proxy
	 * @param appCtx    the current runtime context
	 * @param proxyConfig   the proxy configuration
	 */
	public ResponseHeaderHandlingConnectionFilter(final URL url, 
	                                              final Context appCtx, 
	                                              final AjaxProxyConfiguration proxyConfig) {
		super(url, appCtx, proxyConfig);
	}
	
	/**
	 * Initializes the response headers of the superclass in the instance variable. As a last step
	 * it uses the callback method processResponesHeaders to process the response headers and change their
	 * content if sub classes desire it. 
	 */
	private void initializeResponseHeaders() {
		final boolean trace = LOGGER.isLoggable(LOG_LEVEL);
		if (trace)
			LOGGER.entering(LOG_CLASS, "initializeResponseHeaders()", new Object[0]);
		if (trace)
			LOGGER.log(LOG_LEVEL, "Initializing map and transfering headers");
		
		//Copy the headers into a map with case insensitive keys
		responseHeaders = new CaseInsensitiveMap<List<String>>();
		
		// Get all the headers of the superclass
		final Map<String, List<String>> headers = super.getHeaderFields();
		
		//If no headers were found keep the empty map and stop
        if (headers.isEmpty()) {
        	if (trace) LOGGER.log(LOG_LEVEL, "No headers found");
			if (trace)
				LOGGER.exiting(LOG_CLASS, "initializeResponseHeaders()");
        	// Subclasses are not called back when the connection has no headers.
        	return;
        }
        
        for(final String headerName : headers.keySet()) {
			// Each value list is copied so subclasses can change it without touching the
			// superclass headers.
			final List<String> values = new LinkedList<String>(headers.get(headerName));
			responseHeaders.put(headerName, values);
        }
        
        //Call the callback method that allows sub classes to do something with the
        //response headers before they are handed out by the HttpURLConnection class.
        processResponseHeaders(responseHeaders);
		
		if (trace)
			LOGGER.exiting(LOG_CLASS, "initializeResponseHeaders()");
	}
	
	/**
	 * This method will be called by the initializeResponseHeader method before the response headers are
	 * handed out to HttpURLConnection users.
	 * @param headers The response headers, keyed case insensitively.
	 */
	protected abstract void processResponseHeaders(Map<String, List<String>> headers);

	/**
	 * @see HttpURLConnection#getHeaderField(int)
	 */
	@Override
	public String getHeaderField(final int n) {
		// Indexes follow the insertion order of the backing LinkedHashSet; an index past the end
		// returns null.
		if (responseHeaders==null)
			initializeResponseHeaders();
		
		try {
			int index=0;
			for(String key : responseHeaders.keySet()) {
				if (index==n) {
					List<String> values = responseHeaders.get(key);
					if (!values.isEmpty()) {
						return values.get(0);
					} else {
						return null;
					}
				}
				index++;
			}
		} catch(final IndexOutOfBoundsException exc) {
			//Do nothing and return at the end.
		}
		return null;
	}

	/**
	 * returns the value of the named header field. If called on a 
	 * connection that sets the same header multiple times
	 * with possibly different values, only the first value is returned.
	 * @see HttpURLConnection#getHeaderField(String)
	 */
	@Override
	public String getHeaderField(final String name) {
		if (responseHeaders==null)
			initializeResponseHeaders();
		
		// Checked first because get would return null for a missing key and values.isEmpty() would
		// then throw.
		if (!responseHeaders.containsKey(name))
			return null; //stop here, key doesn't exist in header list
		
		final List<String> values = responseHeaders.get(name);

		// The value list of a key may be empty
		if (!values.isEmpty()) {
			return values.get(0); // return first found header
		}
		
		return null;
	}

	@Override
	public String getHeaderFieldKey(final int n) {
		if (responseHeaders==null)
			initializeResponseHeaders();
		
		int index=0;
		for(String key : responseHeaders.keySet()) {
			if (index==n) {
				return key;
			}
			index++;
		}
		
		return null;
	}

	/**
	 * Returns the Map of the header fields.
	 * The Map keys are Strings that represent the response-header field
	 * names, matched case insensitively. Each Map value is a List of Strings 
	 * that represents the corresponding field values.
     * @see HttpURLConnection#getHeaderFields()
	 */
	@Override
	public Map<String, List<String>> getHeaderFields() {
		if (responseHeaders==null)
			initializeResponseHeaders();
		
		return responseHeaders;
	}
	
	@Override
	public void setError(final int errorCode, final String exceptionCause) {
		// Dropping the cached headers forces the rebuild below to pick up the headers set by the
		// superclass error handling.
		if (responseHeaders != null) {
			responseHeaders.clear();
			responseHeaders = null;
		}
		super.setError(errorCode, exceptionCause);
		
		// Must run after super.setError so the rebuilt map contains the error header.
		initializeResponseHeaders(); //add the error header to the header list
	}
}
