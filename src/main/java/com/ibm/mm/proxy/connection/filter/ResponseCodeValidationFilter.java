package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.MetaConstants;
import com.ibm.mashups.proxy.connection.PolicyHandlingConnectionFilter;
import com.ibm.mm.proxy.Constants;
import com.ibm.mm.proxy.connection.base.EndpointConnection;
import com.ibm.mm.proxy.util.FilterHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ResponseCodeValidationFilters validates the status codes from the backend endpoint and it forwards the backend
 * endpoint status code if configured.
 */
public class ResponseCodeValidationFilter extends PolicyHandlingConnectionFilter implements Constants,
        MetaConstants
{

	protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, , (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static final String LOG_CLASS = ResponseCodeValidationFilter.class.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

	private boolean inFlight = false;
	private boolean forwardHttpStatusCodes = false;

	/**
	 * Creates a new {@link ResponseCodeValidationFilter}.
	 * 
	 * @param url
	 *            the URL for the data on the target
	 * @param appCtx
	 *            the runtime context of the request
	 * @param proxyConfig
	 *            the proxy configuration
	 */
    public ResponseCodeValidationFilter(URL url, Context appCtx, AjaxProxyConfiguration proxyConfig) {
        // The "forward-http-errors" value is looked up at every metadata level; only a
        // case-insensitive "true" enables forwarding, and null or any other value leaves
        // validation on.
        super(url, appCtx, proxyConfig);
        String fwdErrors = FilterHelper.getMetaDataFromAllLevels("forward-http-errors", url, appCtx, proxyConfig);
        if (fwdErrors != null && fwdErrors.toLowerCase(Locale.ENGLISH).equals("true")) {
            this.forwardHttpStatusCodes = true;
        }
    }

	/*
	 * Validates the response code, and returns an error if necessary.
	 */
	private boolean isStatusCodeAllowed(int statusCode) {
	    // When forwarding is enabled every backend status passes unchanged, 401 and 5xx included.
	    if (forwardHttpStatusCodes) {
	        return true;
	    }
		// 401 is let through so the basic-auth check further down can decide on it; otherwise only
		// 2xx and 3xx pass, so 404 or 500 fail.
		return (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) || ((statusCode >= 200) && (statusCode < 400));
	}

	/**
	 * Synchronized so the flag written here is visible to threads calling getInputStream or
	 * getErrorStream.
	 */
	private synchronized void setInFlight(boolean inFlight) {
		this.inFlight = inFlight;
	}

	/**
	 * If the content has not been fetched for the current request, then the status code is checked and an error code is
	 * set if it is not valid for any of the {@link #isStatusCodeAllowed(int)} reasons. If there is no error or the
	 * target resource permits it, delegates to the next filter in the chain.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public int getResponseCode() throws IOException {

		boolean isDebug = LOGGER.isLoggable(LOG_LEVEL);
		if (isDebug)
			LOGGER.entering(LOG_CLASS, "getResponseCode()", new Object[0]);

		// -1 means no code has been settled yet; once set, the cached code is returned and
		// validation runs only once per connection.
		if (responseCode != -1) {
			if (isDebug) {
				LOGGER.log(LOG_LEVEL, "Response code already set, returning");
				LOGGER.exiting(LOG_CLASS, "getResponseCode()", responseCode);
			}
			return responseCode;
		}
		// Marks the fetch as in progress so getInputStream and getErrorStream do not re-enter this
		// method while the delegate is being read.
		setInFlight(true);

		if (isDebug)
			LOGGER.log(LOG_LEVEL, "Getting response code from delegate.");
		int statusCode;
		try {
			statusCode = super.getResponseCode();
		} catch (IOException e) {
			setInFlight(false);
			throw e;
		}

		// The header an EndpointConnection answers with "true" marks an error the chain set itself;
		// it suppresses the 404 rewrite below.
		boolean disregardError = "true".equals(super.getHeaderField(EndpointConnection.MAGIC_HEADER));

		if (isDebug && disregardError)
			LOGGER.log(LOG_LEVEL, "The lookup for the Magic Enpoint header succeeded.");

		if (isDebug)
			LOGGER.log(LOG_LEVEL, "Got status code {0} from delegate", statusCode);

		// A rejected status is hidden behind 404 so the backend's own code does not reach the
		// client.
		if (!isStatusCodeAllowed(statusCode) && !disregardError) {
			super.setError(HttpURLConnection.HTTP_NOT_FOUND);
			if (isDebug)
				LOGGER.log(LOG_LEVEL, "Unexpected response from target resources");
		}

		// This runs after the 404 rewrite, so a 401 without basic-auth support ends as 403 even if
		// the 404 error was already set. Without a policy there is no basic-auth support.
		if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && (getPolicy() == null || !getPolicy().basicAuthSupport())) {
			super.setError(HttpURLConnection.HTTP_FORBIDDEN);
		}

		if (isDebug)
			LOGGER.log(LOG_LEVEL, "Delegating to next in chain");
		// The code is read again because setError may have changed what the delegate reports.
		responseCode = super.getResponseCode();
		// If the delegate throws an IOException above, inFlight is reset and responseCode stays -1.
		setInFlight(false);

		if (isDebug)
			LOGGER.exiting(LOG_CLASS, "getResponseCode()", responseCode);
		return responseCode;

	}

	/**
	 * Delegates to the underlying connection if the response code has not been fetched and then returns the response
	 * message.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public String getResponseMessage() throws IOException {
		// Ensures validation, and any error substitution, has run so the message matches the
		// returned code.
		getResponseCode();
		return super.getResponseMessage();
	}

	/**
	 * Delegates to the underlying connection if the response code has not been fetched out and returns the inputStream.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		// Skipped while inFlight to avoid recursion when the delegate reads the stream during
		// getResponseCode.
		if (!inFlight) {
			getResponseCode();
		}
		return super.getInputStream();
	}

	/**
	 * Delegates to the underlying connection if the response code has not been fetched out and returns the errorStream.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public InputStream getErrorStream() {
		if (!inFlight) {
			try {
				// getErrorStream cannot throw IOException, so a failed validation is swallowed and
				// the delegate's error stream is still returned.
				getResponseCode();
			} catch (IOException e) {
				// ignored here
			}
		}
		return super.getErrorStream();
	}

}
