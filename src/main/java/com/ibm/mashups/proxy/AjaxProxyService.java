package com.ibm.mashups.proxy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An AJAX proxy service hands out connections to remote URLs; each connection
 * enforces the proxy configuration of the service's mapping.
 */
public interface AjaxProxyService {

    /**
     * Creates a connection to the given URL through the proxy's chain of connection filters.
     *
     * @param url the remote URL
     * @return the connection, to be used like any HttpURLConnection
     * @throws IOException if the chain could not be created
     */
    public HttpURLConnection createConnection(URL url) throws IOException;
}
