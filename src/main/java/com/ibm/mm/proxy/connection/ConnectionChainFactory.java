package com.ibm.mm.proxy.connection;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilter;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilterFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for creating the chain of connection-filters.
 */
public class ConnectionChainFactory {

    protected static final String COPYRIGHT = "Licensed Materials - " //$NON-NLS-1$
            + "Property of IBM, " //$NON-NLS-1$
            + ", " //$NON-NLS-1$
            + "(C) 5724-U69 Copyright IBM Corp. 2008, 2010 - " //$NON-NLS-1$
            + "All Rights reserved. US Government Users Restricted Rights - " //$NON-NLS-1$
            + "Use, duplication or disclosure restricted by GSA ADP " //$NON-NLS-1$
            + "Schedule Contract with IBM Corp."; //$NON-NLS-1$

    private static final String LOG_CLASS = ConnectionChainFactory.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    private final static Logger LOGGER = Logger.getLogger(LOG_CLASS);

    // -------------------------
    // members
    // -------------------------

    /*
     * the runtime context
     */
    private final Context runtimeCtx;

    private final AjaxProxyConfiguration proxyConfig;

    /*
     * These are all the factories needed for constructing a proxy chain, in chain order.
     */
    private final List<HttpURLConnectionFilterFactory> factories;

    // -------------------------
    // methods
    // -------------------------

    /**
     * Constructor
     * 
     * @param iRuntimeCtx
     *            context in use. This will be the information which are given to the configurators.
     */
    public ConnectionChainFactory(Context iRuntimeCtx, AjaxProxyConfiguration proxyConfig, List<HttpURLConnectionFilterFactory> factories) {
        boolean loggable = LOGGER.isLoggable(LOG_LEVEL);

        if (loggable) LOGGER.entering(LOG_CLASS, "ConnectionChain()", new Object[0]); //$NON-NLS-1$
        runtimeCtx = iRuntimeCtx;
        this.proxyConfig = proxyConfig; 
        // The list is stored as given, so the chain uses whatever the list holds when createChain
        // runs.
        this.factories = factories;
        if (loggable) LOGGER.exiting(LOG_CLASS, "ConnectionChain()"); //$NON-NLS-1$

    }

    /**
     * Creates the connection by executing the chain of known configurators.
     */
    public HttpURLConnection createChain(URL iUrl) throws IOException {
        HttpURLConnectionFilter first = null;
        HttpURLConnectionFilter currentConn = null;

        boolean loggable = LOGGER.isLoggable(LOG_LEVEL);
        if (loggable) LOGGER.entering(LOG_CLASS, "createChain(url)", new Object[] { iUrl }); //$NON-NLS-1$

        // An empty factory list yields null rather than a connection, so callers must handle a
        // null return; a non-empty list always yields the head filter.
        if (factories.isEmpty()) {
            if (loggable) LOGGER.log(LOG_LEVEL, "No element found in chain, returning"); //$NON-NLS-1$
            if (loggable) LOGGER.exiting(LOG_CLASS, "createChain(url)", null); //$NON-NLS-1$
            return null;
        }

        // Factories are applied in list order, and each one wraps the next: the first factory's
        // filter is returned and delegates to the second, and so on.
        for (HttpURLConnectionFilterFactory currentFactory : factories) {
            HttpURLConnectionFilter nextConn;
            if (loggable) LOGGER.log(LOG_LEVEL, "Chain member for class {0}", currentFactory.getClass().getName()); //$NON-NLS-1$

            URL iNewUrl = iUrl;
            // If currentConn isn't null, this isn't the first element in the chain and the
            // target URL of the previous element is used
            if (currentConn != null) {
                if (loggable) LOGGER.log(LOG_LEVEL, "Using URL of parent connection for further processing: "); //$NON-NLS-1$
                // Each later filter is built for the previous filter's target URL, not the
                // original one, so a filter that rewrites the URL changes what every following
                // filter sees.
                iNewUrl = currentConn.getTargetURL();
            }

            if (loggable) LOGGER.log(LOG_LEVEL, "Instantiating connection"); //$NON-NLS-1$
            // The factory result is not checked; if a factory returns null, the next iteration
            // dereferences currentConn and fails.
            nextConn = currentFactory.newConnectionFilter(iNewUrl, proxyConfig, runtimeCtx);

            // Append the new element to the chain.
            if (first == null) {
                first = nextConn;
                currentConn = first;
            } else {
                // Linking happens after construction, so a filter's delegate is unset while its
                // factory runs and is filled in only once the next factory returns.
                currentConn.setDelegateConnection(nextConn);
                currentConn = nextConn;
            }
        }

        if (loggable) LOGGER.exiting(LOG_CLASS, "createChain(url)", first); //$NON-NLS-1$
        return first;
    }
}
