package com.ibm.mm.proxy.configuration;

import com.ibm.mashups.proxy.configuration.MetaConstants;

import java.util.Map;

/**
 * This class encapsulates the HttpParameters for a given configuration.
 *
 */
public class HttpParametersImpl implements MetaConstants {
	protected static final String COPYRIGHT = "Licensed Materials - Property of Example Corp, , (C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";


	/**
	 * Sets up a HttpParameter object.  The defaults are set for socket
	 * timeout (20sec), connection timeout for the first connection
	 * (60sec),  number of retries (2), and connection per host (5),
	 * and number of max connections (100).
	 */
	public HttpParametersImpl() {
	}
	
	/**
	 *  Sets up a http parameters object and reads the values from the provided metaData
	 *  @param aMetaData  a valid MetaData object
	 */
	public HttpParametersImpl(Map<String, String> aMetaData) {
		// Field initializers, not this call, supply the defaults; metadata values override them at
		// read time.
		this();
		if (aMetaData == null) {
			throw new IllegalArgumentException("aMetaData must not be null");
		}
		this.metaData = aMetaData;
	}
	

	/**
	 * Gets the socket timeout (SO_TIMEOUT) in milliseconds.
	 * 
	 * @return the socket time out in milliseconds
	 */
	public int getSocketTimeout() {
		// see if the metaData has a value
		if (this.metaData != null) {
			// Each getter rereads the metadata on every call, so later changes to the map take
			// effect; a missing key or a value that is not an int falls back to the field default.
			try {
				String aStr = metaData.get("socket-timeout");
				if (aStr != null) {
					return Integer.parseInt(aStr);
				}
			} catch (NumberFormatException e) {
				// try the default
			}
		}
		// Default 20000 ms unless changed by setSocketTimeout.
		return this.socketTimeout;
	}

	/**
	 * Gets the timeout for making a HTTP connection in milliseconds.
	 * 
	 * @return the timeout for a HTTP connection in milliseconds
	 */
	public int getConnectionTimeOut() {
		// see if the metaData has a value
		if (this.metaData != null) {
			try {
				String aStr = metaData.get("connection-timeout");
				if (aStr != null) {
					return Integer.parseInt(aStr);
				}
			} catch (NumberFormatException e) {
				// fall through to default
			}
		}
		// Default 60000 ms unless changed by setConnectionTimeout.
		return this.connectionTimeOut;
	}

	/**
	 * Gets the number of times to retry a connection that was dropped
	 * 
	 * @return the number of retries
	 */
	public int getNumberOfRetries() {
		// see if the metaData has a value
		if (this.metaData != null) {
			try {
				String aStr = metaData.get("retries");
				if (aStr != null) {
					return Integer.parseInt(aStr);
				}
			} catch (NumberFormatException e) {
				// fall through to default
			}
		}
		return this.retries;
	}

	/**
	 * set the number of retries to occur if a connection gets dropped
	 * 
	 * @param aRetries
	 *            the number of retries
	 */
	public void setNumberOfRetries(int aRetries) {
		// Setters only change the fallback; a parsable metadata value still takes precedence.
		this.retries = aRetries;
	}

	/**
	 * sets the socket timeout
	 * 
	 * @param aTimeout
	 *            the timeout in milliseconds
	 */
	public void setSocketTimeout(int aTimeout) {
		this.socketTimeout = aTimeout;
	}

	public int getConnectionsPerHost() {
		// see if the metaData has a value
		if (this.metaData != null) {
			try {
				String aStr = metaData.get("max-connections-per-host");
				if (aStr != null) {
					return Integer.parseInt(aStr);
				}
			} catch (NumberFormatException e) {
				// fall through to use the default
			}
		}
		return this.connectionsPerHost;
	}

	public void setConnectionsPerHost(int connectionsPerHost) {
		this.connectionsPerHost = connectionsPerHost;
	}

	public int getMaxConnections() {
		// see if the metaData has a value
		if (this.metaData != null) {
			try {
				String aStr = metaData.get("max-total-connections");
				if (aStr != null) {
					return Integer.parseInt(aStr);
				}
			} catch (NumberFormatException e) {
				// fall through to use the default
			}
		}
		return this.maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public void setConnectionTimeout(int aTimeout) {
		this.connectionTimeOut = aTimeout;
	}

	/** The SO_TIMEOUT  time in milliseconds. Default 20000ms (20 seconds). */
	private int socketTimeout = 20000;

	/**
	 * 1000 * 60 = 60000 ms, the connection timeout used when metadata gives none.
	 */
	private int connectionTimeOut = 1000 * 60;

	// meta data
	private Map<String, String> metaData;

	// default values

	// number of retries. Default 2.
	private int retries = 2;

	/**
	 * Default connections per host, used when "max-connections-per-host" is missing or not an int.
	 */
	private int connectionsPerHost = 5;


	/**
	 * Default total connections, used when "max-total-connections" is missing or not an int.
	 */
	private int maxConnections = 100;

}
