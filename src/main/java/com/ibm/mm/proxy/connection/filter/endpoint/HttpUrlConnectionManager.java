package com.ibm.mm.proxy.connection.filter.endpoint;

import com.ibm.mm.proxy.Constants;
import com.ibm.mm.proxy.configuration.HttpParametersImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maintains the http configuration parameters and manages the number of connections that can be made in total and to
 * each host.
 */
public class HttpUrlConnectionManager implements Constants {

	protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, , (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static final String LOG_CLASS = HttpUrlConnectionManager.class.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

	private static final int DEFAULT_WAIT_TIMEOUT = 30 * 1000;
	private static final int DEFAULT_MAX_CONNECTIONS = 200;
	private static final int DEFAULT_MAX_CONNECTIONS_PER_HOST = 10;

	/** The HttpParametersImpl containing the http configuration parameters. */
	private HttpParametersImpl httpParams;

	/** Used to limit the number of outbound connections that may be made at once */
	private Semaphore connectionSemaphore = null;
	/** the max number of connections to allow for each host */
	private int maxHostConnections = DEFAULT_MAX_CONNECTIONS_PER_HOST;
	/** Used to limit the number of outbound connections on a per-host basis */
	private Map<String, Semaphore> hostSemaphores = new HashMap<String, Semaphore>();
	/**
	 * number of milliseconds to wait for a connection to open up
	 */
	private int waitTimeout = DEFAULT_WAIT_TIMEOUT;

	/**
	 * Creates a new {@link HttpUrlConnectionManager}.
	 * 
	 * @param httpParams
	 *            the http parameters containing the configuration properties.
	 */
	public HttpUrlConnectionManager(HttpParametersImpl httpParams) {

		this.httpParams = httpParams;

		// Zero or negative configured limits fall back to the defaults of 10 per host and 200 in
		// total.
		maxHostConnections = httpParams.getConnectionsPerHost();
		if (maxHostConnections <= 0)
			maxHostConnections = DEFAULT_MAX_CONNECTIONS_PER_HOST;

		int maxConnections = httpParams.getMaxConnections();
		if (maxConnections <= 0)
			maxConnections = DEFAULT_MAX_CONNECTIONS;
		connectionSemaphore = new Semaphore(maxConnections);

		// limit connections for all connections in the JVM
		System.setProperty("http.maxConnections", "" + maxConnections);
		// enable buffering of error streams for all connections
		System.setProperty("sun.net.http.errorstream.enableBuffering", "true");
	}

	/**
	 * @return the {@link HttpParametersImpl} containing the configuration properties
	 */
	public HttpParametersImpl getHttpParams() {
		return httpParams;
	}

	/**
	 * Sets the {@link HttpParametersImpl} containing the configuration properties
	 * 
	 * @param httpParams
	 *            the parameters
	 */
	public void setHttpParams(HttpParametersImpl httpParams) {
		this.httpParams = httpParams;
	}

	/*
	 * Blocks until both a permit for the given host and a global connection permit have been acquired.
	 */
	public void legacyAcquireConnection(HostConfiguration hostConfig) throws InterruptedException {
		boolean isDebug = LOGGER.isLoggable(LOG_LEVEL);
		long entryTime = 0L;
		if (isDebug) {
			LOGGER.entering(LOG_CLASS, "legacyAcquireConnection(hostConfig)", new Object[] { hostConfig });
			entryTime = System.currentTimeMillis();
		}

		Semaphore httpSemaphore = null;

		// create the semaphore for the host
		String uri = hostConfig.toURI();
		// Each semaphore is created lazily under a lock, so concurrent first calls for a URI share
		// one semaphore. Entries are never removed.
		synchronized (hostSemaphores) {
			httpSemaphore = hostSemaphores.get(uri);
			if (httpSemaphore == null) {
				httpSemaphore = new Semaphore(maxHostConnections);
				hostSemaphores.put(uri, httpSemaphore);
			}
		}
		if (isDebug)
			LOGGER.log(LOG_LEVEL,
					"The host {0} has {1} available connections and there are {2} total connections available.",
					new Object[] { uri, Integer.valueOf(httpSemaphore.availablePermits()),
							Integer.valueOf(connectionSemaphore.availablePermits()) });
		// try to get the host semaphore
		httpSemaphore.acquire();
		if (isDebug)
			LOGGER.log(LOG_LEVEL, "Host semaphore acquired.");

		// Attempt to acquire a connection, release the host on failure
		try {
			connectionSemaphore.acquire();
			if (isDebug)
				LOGGER.log(LOG_LEVEL, "Global semaphore acquired.");
		} catch (Throwable t) {
			// still release the individual connection
			httpSemaphore.release();
			// On failure the host permit is returned, so a caller holds either both permits or
			// none.
			throw new InterruptedException(t.getMessage());
		}
		if (isDebug) {
			LOGGER.log(LOG_LEVEL, "finished in {0} milliseconds", (System.currentTimeMillis() - entryTime));
			LOGGER.exiting(LOG_CLASS, "legacyAcquireConnection(hostConfig)");
		}
	}

	/*
	 * Tries, without blocking, to acquire both a permit for the given host and a global connection permit. Returns
	 * whether both were acquired.
	 */
	public boolean acquireConnection(HostConfiguration host) throws InterruptedException {
		boolean isDebug = LOGGER.isLoggable(LOG_LEVEL);
		long entryTime = 0L;
		if (isDebug) {
			LOGGER.entering(LOG_CLASS, "acquireConnection(host)", new Object[] { host });
			entryTime = System.currentTimeMillis();
		}

		boolean permitted = false;
		Semaphore httpSemaphore = null;
		// create the semaphore for the host
		String uri = host.toURI();

		synchronized (hostSemaphores) {
			httpSemaphore = hostSemaphores.get(uri);
			if (httpSemaphore == null) {
				httpSemaphore = new Semaphore(maxHostConnections);
				hostSemaphores.put(uri, httpSemaphore);
			}
		}
		if (isDebug)
			LOGGER.log(LOG_LEVEL,
					"The host {0} has {1} available connections and there are {2} total connections available.",
					new Object[] { uri, Integer.valueOf(httpSemaphore.availablePermits()),
							Integer.valueOf(connectionSemaphore.availablePermits()) });
		// try to get the host sem
		permitted = httpSemaphore.tryAcquire();

		if (permitted) {
			if (isDebug)
				LOGGER.log(LOG_LEVEL, "Host semaphore acquired, trying connection semaphore.");
			permitted = connectionSemaphore.tryAcquire();
			if (!permitted) {
				// still release the individual connection
				if (isDebug)
					LOGGER.log(LOG_LEVEL, "Connection semaphore not acquired, releasing host semaphore");
				// Returning the host permit keeps both permits paired when the global limit is
				// reached.
				httpSemaphore.release();
			}
		}

		if (isDebug) {
			LOGGER.log(LOG_LEVEL, "finished in {0} milliseconds", (System.currentTimeMillis() - entryTime));
			LOGGER.exiting(LOG_CLASS, "acquireConnection(host)", permitted);
		}
		return permitted;
	}

	/**
	 * Releases the global and the per-host connection permit for the given host.
	 * 
	 * @param host
	 *            The host configuration.
	 */
	public void releaseConnection(HostConfiguration host) {
		boolean isDebug = LOGGER.isLoggable(LOG_LEVEL);
		if (isDebug)
			LOGGER.entering(LOG_CLASS, "releaseConnection(host)", new Object[] { host });
		try {
			// The global permit is released even without a matching acquire, and the host permit
			// is still released in the finally block if this throws.
			connectionSemaphore.release();
			if (isDebug)
				LOGGER.log(LOG_LEVEL, "Global semaphore released.");
		} finally {
			String uri = host.toURI();
			Semaphore httpSemaphore = null;

			// get the semaphore for the host
			try {
				synchronized (hostSemaphores) {
					httpSemaphore = hostSemaphores.get(uri);
				}
			} finally {
				// An unknown URI releases no host permit, yet the debug log below dereferences
				// httpSemaphore.
				if (httpSemaphore != null) {
					httpSemaphore.release();
					if (isDebug)
						LOGGER.log(LOG_LEVEL, "Host semaphore released.");
				}
			}
			if (isDebug)
				LOGGER.log(LOG_LEVEL,
						"The host {0} now has {1} available connections and there are {2} total connections available.",
						new Object[] { uri, Integer.valueOf(httpSemaphore.availablePermits()),
								Integer.valueOf(connectionSemaphore.availablePermits()) });
		}
		if (isDebug)
			LOGGER.exiting(LOG_CLASS, "releaseConnection(host)");
	}

}
