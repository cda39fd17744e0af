/*
 * Enforces the policy matched for the target URL at two points. Before connecting, connect records
 * an HTTP 403 error and skips delegation when there is no policy or the request method is not
 * allowed. After the response arrives, processResponseHeaders records a 403 for a disallowed
 * non-HTML content type, and otherwise strips the Transfer-Encoding, Connection and Keep-Alive
 * headers. Rejections are reported through setError with a localized message rather than thrown,
 * so callers must check the error state instead of catching an exception.
 */
package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.Policy;
import com.ibm.mashups.proxy.connection.ResponseHeaderHandlingConnectionFilter;
import com.ibm.mm.proxy.Constants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates the current connection for the given policy. Provides way to Stop delegate processing when policy
 * rules are violated.
 */
public class BasicPolicyValidationFilter extends ResponseHeaderHandlingConnectionFilter implements Constants {

    protected static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft, " //$NON-NLS-1$
            + ", (C) 5724-U69 Copyright Examplesoft Corp. 2008, 2010 - All Rights reserved. " //$NON-NLS-1$
            + "US Government Users Restricted Rights - " //$NON-NLS-1$
            + "Use, duplication or disclosure restricted by GSA ADP " //$NON-NLS-1$
            + "Schedule Contract with Examplesoft Corp."; //$NON-NLS-1$

    // logger settings
    private static final String LOG_CLASS = BasicPolicyValidationFilter.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

    /**
     * Base name of the bundle holding the user-facing error texts; each rejection looks up its
     * message by key through getBundleFactory.
     */
    private static final String UI_RESOURCE_BUNDLE = "com.ibm.mm.proxy.resources.Messages"; //$NON-NLS-1$

    /**
     * Creates a new BasicPolicyValidationFilter
     */
    public BasicPolicyValidationFilter(URL url, Context appCtx, AjaxProxyConfiguration proxyConfig) {
        super(url, appCtx, proxyConfig);
    }

    @Override
    public void connect() throws IOException {
        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "connect()", new Object[0]); //$NON-NLS-1$
        }

        final Policy policy = getPolicy();
        // With no matching policy, the error is recorded and the method returns before
        // super.connect(), so this filter never opens the remote connection. The URL fills the {0}
        // placeholder of the message.
        if (policy == null) {
            super.setError(HttpURLConnection.HTTP_FORBIDDEN, MessageFormat.format(getBundleFactory().getResourceBundle(
                    UI_RESOURCE_BUNDLE).getString("proxy_ui_url_not_allowed_1"), getURL())); //$NON-NLS-1$
            if (isLoggable) {
                LOGGER.log(LOG_LEVEL, "Current policy is null"); //$NON-NLS-1$
            }
            if (isLoggable) {
                LOGGER.exiting(LOG_CLASS, "connect()"); //$NON-NLS-1$
            }
            return;
        }
        if (isLoggable) {
            LOGGER.log(LOG_LEVEL, "Matching {0}", policy); //$NON-NLS-1$
        }

        // check if the method is allowed
        final String method = super.getRequestMethod();
        if (isLoggable) {
            LOGGER.log(LOG_LEVEL, "Request method: {0}", method); //$NON-NLS-1$
        }

        // The method is checked before connecting. For example, a DELETE request that the policy
        // does not list gets a 403, with the method and the URL passed as the two message
        // arguments.
        if (!policy.isMethodAllowed(method)) {
            super.setError(HttpURLConnection.HTTP_FORBIDDEN, MessageFormat.format(getBundleFactory()
                    .getResourceBundle(UI_RESOURCE_BUNDLE).getString("proxy_ui_method_not_allowed_2"), method, //$NON-NLS-1$
                    getURL()));
            if (isLoggable) {
                LOGGER.log(LOG_LEVEL, "The method is not allowed: {0} for url {1}", new Object[] { method, getURL() }); //$NON-NLS-1$
            }
            if (isLoggable) {
                LOGGER.exiting(LOG_CLASS, "connect()"); //$NON-NLS-1$
            }
            return;
        }

        if (isLoggable) {
            LOGGER.log(LOG_LEVEL, "Delegating to next in chain"); //$NON-NLS-1$
        }
        // Reached only when a policy exists and permits the method.
        super.connect();

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, "connect()"); //$NON-NLS-1$
        }
    }

    @Override
    protected void processResponseHeaders(Map<String, List<String>> headers) {
        final boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

        if (isLoggable)
            LOGGER.entering(LOG_CLASS, "processResponseHeaders(headers)", new Object[0]); //$NON-NLS-1$

        // The HttpURLConnection is finally connected to the remote server
        // check the content-type header
        if (isLoggable)
            LOGGER.log(LOG_LEVEL, "Validating content-types"); //$NON-NLS-1$

        // Only the first Content-Type value is validated; any further values are ignored.
        final List<String> types = headers.get(HDR_CONTENT_TYPE);
        if (null != types && !types.isEmpty()) {
            String mimeType = types.get(0);

            // Skip checks for text/html
            if (null != mimeType && !mimeType.startsWith(MIME_TYPE_TEXT_HTML)) {
                // The full header value, including any parameters, is what the policy judges.
                if (!getPolicy().isValidMimeType(mimeType)) {
                    super.setError(HttpURLConnection.HTTP_FORBIDDEN, getBundleFactory().getResourceBundle(
                            UI_RESOURCE_BUNDLE).getString("proxy_ui_mime_type_not_allowed")); //$NON-NLS-1$
                    if (isLoggable)
                        LOGGER.log(LOG_LEVEL, "The mime-type is not allowed"); //$NON-NLS-1$
                    if (isLoggable)
                        LOGGER.exiting(LOG_CLASS, "processResponseHeaders(headers)"); //$NON-NLS-1$
                    // Returning here skips the header removal below, so a rejected response keeps
                    // its original headers.
                    return;
                }
            }
        }

        // suppress headers the proxy handles specially
        String[] blacklistedHeaders = { HDR_TRANSFER_ENCODING, HDR_CONNECTION, HDR_KEEP_ALIVE };
        // These headers describe only the hop between the proxy and the remote server, so they are
        // dropped from the map. A header that is absent is simply skipped. Keys are matched
        // exactly as the constants spell them.
        for (String header : blacklistedHeaders) {
            if (headers.containsKey(header)) {
                if (isLoggable)
                    LOGGER.log(LOG_LEVEL, "Removing Response Header [{0}] (needs special handling)", header); //$NON-NLS-1$
                headers.remove(header);
            }
        }
    }
}
