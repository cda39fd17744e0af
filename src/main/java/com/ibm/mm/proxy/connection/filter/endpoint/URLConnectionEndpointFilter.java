/*
 * Wraps a JDK HttpURLConnection to the proxy's target URL and forwards nearly every call to it.
 * Along the way it applies pool-wide timeouts, boundary-proxy credentials and optional self-signed
 * HTTPS support, and it turns connection failures into HTTP error codes instead of exceptions. The
 * constructor builds a HostConfiguration from the mapping metadata, then opens the delegate.
 * connect() leases a slot from HttpUrlConnectionManager, connects with retries on timeout, and
 * records the outcome in the connected, disconnected and connectionAcquired flags. disconnect()
 * gives the lease back. Request headers are mirrored in addedRequestHeaders so that a retry can
 * rebuild the delegate with the same headers.
 */
package com.ibm.mm.proxy.connection.filter.endpoint;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.Mapping;
import com.ibm.mashups.proxy.configuration.MetaConstants;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilter;
import com.ibm.mm.proxy.Constants;
import com.ibm.mm.proxy.configuration.HttpParametersImpl;
import com.ibm.mm.proxy.configuration.PassthruProxyParametersImpl;
import com.ibm.mm.proxy.connection.filter.endpoint.ssl.SelfSignedCertificateX509TrustManager;
import com.ibm.mm.proxy.util.FilterHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class URLConnectionEndpointFilter extends HttpURLConnectionFilter implements MetaConstants, Constants {
    protected final static String COPYRIGHT = "Licensed Materials - Property of Example Corp. - All Rights reserved.";

    /**
     * Logger name and level shared by every entering/exiting trace below; each trace is guarded by
     * isLoggable so the argument arrays are only built when FINER is on.
     */
    private final static String LOG_CLASS = URLConnectionEndpointFilter.class.getName();
    private final static Level LOG_LEVEL = Level.FINER;
    private final static Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

    /**
     * Bundle that holds the user-facing message used when an SSL handshake fails in connect().
     */
    private static final String UI_RESOURCE_BUNDLE = "com.ibm.mm.proxy.resources.Messages";

    /**
     * Chunk size that setChunkedStreamingMode substitutes for a non-positive argument, e.g. 0 or
     * -5 both become 4096.
     */
    private static final int DEFAULT_CHUNK_LEN = 4096;

    /*
     * The following field stores a SSLSocketFactory ready to use
     * self-signed certificates.
     */
    private static SSLSocketFactory selfSignedSSLSocketFactory = null;


    /**
     * Builds the shared factory lazily on first use; synchronized so concurrent HTTPS connections
     * create it only once. If building fails, the field stays null, so the next call tries again,
     * and this call throws IllegalStateException.
     */
    private static synchronized SSLSocketFactory getSelfSignedSSLSocketFactory() {
        if (selfSignedSSLSocketFactory == null) {
            try {
                SSLContext ctx = SSLContext.getInstance("SSL");
                // The SSLContext is initialised with a single
                // SelfSignedCertificateX509TrustManager and the default key managers and random
                // source; every connection that opts in reuses the resulting factory.
                ctx.init(null, new TrustManager[] { new SelfSignedCertificateX509TrustManager(null) }, null);

                selfSignedSSLSocketFactory = ctx.getSocketFactory();
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                throw new IllegalStateException(e.toString());
            }
        }

        return selfSignedSSLSocketFactory;
    }

    /*
     * Member Attributes
     */
    private HttpURLConnection baseConnection;
    /**
     * True once connect() has settled, whether by a real connection or by recording an error code;
     * later accessors then do not retry.
     */
    private boolean connected;
    /**
     * Set by disconnect(); afterwards connect() refuses to run, because the delegate cannot be
     * reused.
     */
    private boolean disconnected = false;
    /**
     * Whether a lease from connMgr is held. disconnect() releases the lease only while this is
     * true, so a slot is never returned twice.
     */
    private boolean connectionAcquired = false;
    /**
     * Proxy, credential and pool key for this target; built in initialize() before any delegate is
     * opened, because the proxy choice depends on it.
     */
    private HostConfiguration hostConfig = null;
    private AjaxProxyConfiguration proxyConfig = null;
    private HttpUrlConnectionManager connMgr;
    /**
     * Every header set through this wrapper, keyed by name with values in insertion order, kept so
     * copyBaseConnection can replay them onto a fresh delegate after a timeout.
     */
    private Map<String, List<String>> addedRequestHeaders = new HashMap<String, List<String>>();

    /*
     * Custom authenticator to enable proxy with authentication to work
     */
    private class AjaxProxyAuthenticator extends Authenticator {
        private static final String AUTH_SCHEME_NTLM = "ntlm";
        private static final String AUTH_SCHEME_NEGO = "negotiate";

        /**
         * Authenticator installed on the delegate only when a boundary proxy and a proxy username
         * are configured. It answers proxy challenges alone and returns null for destination
         * servers and for a realm other than the configured one, so the JDK treats those
         * challenges as unanswered.
         */
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

            if (isLoggable) {
                LOGGER.entering(LOG_CLASS, "getPasswordAuthentication()", new Object[0]);
            }

            RequestorType requestorType = getRequestorType();
            // Only provide credentials to proxy servers and not destination servers
            if (RequestorType.PROXY != requestorType) {
                if (isLoggable) {
                    LOGGER.log(LOG_LEVEL, "Authentication request is not for a proxy server, not sending credentials");
                }
                if (isLoggable) {
                    LOGGER.exiting(LOG_CLASS, "getPasswordAuthentication()", null);
                }

                return null;
            }

            // When a proxy realm is configured it must equal the challenge prompt exactly; a null
            // config accepts any realm.
            String realm = getRequestingPrompt();
            // If only a specific realm shall be provide credentials for, check if the current realm is
            // the one we are looking for.
            String proxyRealmCfg = hostConfig.getProxyRealm();
            if ((proxyRealmCfg != null) && (!proxyRealmCfg.equals(realm))) {
                LOGGER.log(Level.WARNING, "proxy_endpoint_passthru_proxy_wrong_realm_1", new Object[] { realm });
                if (isLoggable) {
                    LOGGER.exiting(LOG_CLASS, "getPasswordAuthentication()", null);
                }

                return null;
            }

            String host = getRequestingHost();
            int port = getRequestingPort();
            String protocol = getRequestingScheme();

            if (isLoggable) {
                LOGGER.log(LOG_LEVEL,
                           "Authentication request received: host={0}, port={1}, realm={2}, scheme={3}",
                           new Object[] { host, port, realm, protocol });
            }

            // Credentials come from the HostConfiguration of the enclosing filter, so each filter
            // instance answers with its own mapping's settings.
            String username = hostConfig.getProxyUsername();
            String password = hostConfig.getProxyPassword();
            String ntlmDomain = hostConfig.getProxyNTLMDomain();

            // If the NTLM domain config property is set and the authentication scheme is 'Negotiate' or 'NTLM', enhance
            // the username as <domain>\<user>
            if ((AUTH_SCHEME_NEGO.equals(protocol) || AUTH_SCHEME_NTLM.equals(protocol)) && (ntlmDomain != null)) {
                // The scheme is compared against the lowercase constants; e.g. domain "DOM" and
                // user "svc" become "DOM\svc".
                username = ntlmDomain + "\\" + username;

                if (isLoggable) {
                    LOGGER.log(LOG_LEVEL,
                               "Scheme is either ntlm or negotiate and ntlm domain is configured, enhancing username with NTLM domain: {0}",
                               username);
                }
            }

            // A missing password is sent as an empty char array rather than null, since
            // PasswordAuthentication needs an array.
            char[] pass = (password != null) ? password.toCharArray() : new char[0];

            PasswordAuthentication auth = new PasswordAuthentication(username, pass);

            if (isLoggable) {
                LOGGER.exiting(LOG_CLASS, "getPasswordAuthentication()", auth);
            }

            return auth;
        }
    }

    /**
     * Resolves host settings, then opens the delegate through the configured proxy when one other
     * than NO_PROXY is set, and directly otherwise. setDelegateConnection then applies timeouts
     * and SSL settings. If opening throws, a 500 error is recorded and the constructor returns
     * early with no delegate assigned.
     */
    public URLConnectionEndpointFilter(URL url, Context runtimeCtx, AjaxProxyConfiguration proxyConfig, HttpUrlConnectionManager connMngr) {
        super(url, runtimeCtx);

        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "URLConnectionEndpointFilter(url, runtimeCtx, proxyConfig, connMgr)", new Object[] { url, runtimeCtx, proxyConfig, connMngr });
        }

        this.connMgr = connMngr;
        this.proxyConfig = proxyConfig;

        // Must run before the proxy lookup below, because hostConfig is created here.
        initialize();

        try {
            HttpURLConnection uc;
            Proxy proxy = hostConfig.getProxy();

            if ((proxy != null) && (!Proxy.NO_PROXY.equals(proxy))) {
                if (isLoggable) {
                    LOGGER.log(LOG_LEVEL, "A boundary proxy is defined: {0}, using Java 5 API", proxy);
                }

                uc = (HttpURLConnection) url.openConnection(proxy);
            }
            else {
                if (isLoggable) {
                    LOGGER.log(LOG_LEVEL, "No boundary proxy defined, using legacy API");
                }

                uc = (HttpURLConnection) url.openConnection();
            }

            // Besides storing the delegate, this applies the manager's timeouts and the SSL
            // factory to it.
            setDelegateConnection(uc);
        }
        catch (IOException e) {
            super.setError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            return;
        }

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, "URLConnectionEndpointFilter(url, runtimeCtx, proxyConfig, connMgr)");
        }
    }


    /**
     * Derives the pass-through proxy parameters from the mapping metadata and wraps them with the
     * URL in a HostConfiguration.
     */
    private void initialize() {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "initialize()", new Object[0]);
        }

        PassthruProxyParametersImpl ppc = initProxyParams();
        hostConfig = new HostConfiguration(url, ppc);

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, "initialize()");
        }
    }

    /**
     * Applies the connection manager's settings to the current delegate; setDelegateConnection
     * calls it each time a delegate is installed, including the fresh ones made for retries.
     */
    private void configureBaseConnection() {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "configureBaseConnection()", new Object[0]);
        }

        int socketTimeout = connMgr.getHttpParams().getSocketTimeout();
        // A negative configured value leaves the JDK default in place; 0 is passed through
        // unchanged.
        if (socketTimeout >= 0) {
            baseConnection.setReadTimeout(socketTimeout);
        }

        int connTimeout = connMgr.getHttpParams().getConnectionTimeOut();
        if (connTimeout >= 0) {
            baseConnection.setConnectTimeout(connTimeout);
        }

        // The delegate never prompts for interaction; proxy credentials go only through
        // AjaxProxyAuthenticator.
        baseConnection.setAllowUserInteraction(false);

        configureBaseConnectionWithSSL();

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, "configureBaseConnection()");
        }
    }

    /**
     * Looks up the Mapping registered for the request's mapping path. Without a match only the
     * root mapping's metadata is used; with one, the mapping's and the root's metadata are both
     * handed to PassthruProxyParametersImpl.
     */
    private PassthruProxyParametersImpl initProxyParams() {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "initProxyParams()", new Object[0]);
        }

        Mapping matchingMapping = proxyConfig.getMappings().get(getRuntimeContext().getMappingPath());

        Map<String, String> rootMetaData = proxyConfig.getRootMapping().getMetaData();

        PassthruProxyParametersImpl ppc = null;

        if (matchingMapping == null) {
            ppc = new PassthruProxyParametersImpl(rootMetaData);
        }
        else {
            ppc = new PassthruProxyParametersImpl(matchingMapping.getMetaData(), rootMetaData);
        }

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, "initProxyParams()", ppc);
        }

        return ppc;
    }

    /**
     * For HTTPS delegates only, reads the "unsigned_ssl_certificate_support" metadata from all
     * levels for this target. A value of "true" in any letter case, e.g. "TRUE", installs the
     * shared factory from getSelfSignedSSLSocketFactory; any other value or null keeps the JDK
     * default factory.
     */
    private void configureBaseConnectionWithSSL() {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "configureBaseConnectionWithSSL()", new Object[0]);
        }

        if (baseConnection instanceof HttpsURLConnection) {
            String unsignedSSLCerSupport = FilterHelper.getMetaDataFromAllLevels("unsigned_ssl_certificate_support",
                                                                                 this.getTargetURL(),
                                                                                 getRuntimeContext(),
                                                                                 proxyConfig);
            if ((unsignedSSLCerSupport != null) && (unsignedSSLCerSupport.toLowerCase(Locale.ENGLISH).equals("true"))) {
                ((HttpsURLConnection) baseConnection).setSSLSocketFactory(getSelfSignedSSLSocketFactory());
            }
        }

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, "configureBaseConnectionWithSSL()");
        }
    }

    /**
     * Appends to the recorded values for the header as well as to the delegate, so a later replay
     * adds the same values in the same order; e.g. adding Accept "a" then "b" records [a, b].
     */
    @Override
    public void addRequestProperty(String field, String newValue) {
        if (LOGGER.isLoggable(LOG_LEVEL))
            LOGGER.entering(LOG_CLASS, "addRequestProperty(key, value)", new Object[] { field, secureHeaderValue(field, newValue) });

        List<String> values = addedRequestHeaders.get(field);

        if (values == null) {
            values = new ArrayList<String>(2);
            addedRequestHeaders.put(field, values);
        }

        values.add(newValue);

        baseConnection.addRequestProperty(field, newValue);
    }

    /**
     * Idempotent entry point used lazily by most accessors. It rejects SOCKS proxies on every
     * call, returns at once once settled, refuses after disconnect(), takes a lease, then tries to
     * connect up to the manager's retry count. Failures other than timeouts become an error code
     * and still mark the filter connected, so callers read the error through the response
     * accessors rather than catching exceptions.
     */
    @Override
    public void connect() throws IOException {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "connect()", new Object[0]);
        }

        // Check if a proxy specified and if so which type. Only default Java HTTP and
        // HTTPs proxy are supported.
        // SOCKS is not supported.
        // DIRECT doesn't need a check but will not throw a warning in this case.
        if ((hostConfig.getProxy() != null) && (hostConfig.getProxy().type() == Proxy.Type.SOCKS)) {
            // This check comes before the connected test, so a SOCKS proxy makes every call throw,
            // not only the first.
            LOGGER.log(Level.SEVERE, "proxy_endpoint_passthru_proxy_unsupported_0");
            throw new UnsupportedOperationException("Cannot authenticate with a SOCKs proxy server");
        }

        // Connection is already established, don't connect twice
        if (connected) {
            return;
        }

        if (disconnected) {
            throw new IllegalStateException("This connection has already been connected and disconnected.");
        }

        // Get a lease from the the pool configured for this connection before
        // trying to establish the connection. Verify that at least one connection
        // is allowed.
        try {
            // When the pool for this host is exhausted, a 503 is recorded and connected is set,
            // which skips the retry loop below. No lease is held in that case, so disconnect() has
            // nothing to release.
            if (!connMgr.acquireConnection(this.hostConfig)) {
                setError(HttpURLConnection.HTTP_UNAVAILABLE, "The number of available connections for the requested remote host exceeded. Please try again later!");
                LOGGER.log(Level.WARNING, "Number of available connections for host {0} exceeded!", url.getHost());

                // Mark this connection as connected so later calls (e.g. getResponseCode())
                // don't try to acquire a connection from the pool again.
                connected = true;

                if (isLoggable)
                    LOGGER.exiting(LOG_CLASS, "connect()");
            }
            else {
                connectionAcquired = true;
            }
        }
        catch (InterruptedException e) {
            // An interrupt while waiting for a lease is reported as an IOException; no lease is
            // held, so connectionAcquired stays false.
            throw new IOException("Unable to obtain lease for new connection from ConnectionManager.");
        }

        // Last timeout seen; if it is non-null after the loop fails, it selects the 504 report in
        // the finally block.
        SocketTimeoutException stex = null;

        try {

            // Configure the timeouts of the underlying connection (again)
            HttpParametersImpl connMngrHttpParameters = connMgr.getHttpParams();
            // Read again here because the parameters may have been changed on the delegate since
            // construction.
            int socketTimeout = connMngrHttpParameters.getSocketTimeout();
            if (socketTimeout >= 0) {
                baseConnection.setReadTimeout(socketTimeout);
            }

            int connTimeout = connMngrHttpParameters.getConnectionTimeOut();
            if (connTimeout >= 0) {
                baseConnection.setConnectTimeout(connTimeout);
            }

            // Redirects are followed only for GET and HEAD (compared case-insensitively); any
            // other method, e.g. POST, returns the redirect response unchanged.
            if (baseConnection.getRequestMethod().toLowerCase().equals("get") ||
                baseConnection.getRequestMethod().toLowerCase().equals("head")) {
                baseConnection.setInstanceFollowRedirects(true);
            }
            else {
                baseConnection.setInstanceFollowRedirects(false);
            }

            // If a proxy server and credentials are specified, set our own Authenticator on the connection (since
            // HttpURLConnection does not support authentication with a proxy server without an authenticator!)
            Authenticator authenticator = null;
            if (hostConfig.usingProxy() && hostConfig.getProxyUsername() != null) {
                if (isLoggable) {
                    LOGGER.log(LOG_LEVEL, "A proxy is used and a username is specified, creating authenticator");
                }

                authenticator = new AjaxProxyAuthenticator();
            }

            // Each pass either settles the connection (success or a recorded error) or, on a
            // timeout, replaces the delegate. With 3 retries and three timeouts the loop ends
            // unconnected after three fresh delegates.
            int tryCount = 0;

            while (!connected && (tryCount < connMngrHttpParameters.getNumberOfRetries())) {
                try {
                    if (authenticator != null) {
                        // The authenticator is set again on each pass because a timeout swaps in a
                        // new delegate that lacks it.
                        baseConnection.setAuthenticator(authenticator);
                    }
                    baseConnection.connect();
                    connected = true;
                }
                catch (SocketException e) {
                    // Connection refused
                    setError(HttpURLConnection.HTTP_BAD_GATEWAY, "The connection was refused by the target host");
                    // A refused connection becomes a 502 and ends the loop; no retry is made. The
                    // same applies to the unknown-host, SSL and generic IO cases below, which map
                    // to 404, 502 and 502.
                    connected = true;
                }
                catch (UnknownHostException e) {
                    // Host name specified by user could not be resolved.
                    setError(HttpURLConnection.HTTP_NOT_FOUND, "The specified target host is unknown!");

                    if (isLoggable) {
                        LOGGER.log(LOG_LEVEL, "The host is unknown {0}", url.getHost());
                    }

                    connected = true;
                }
                catch (SocketTimeoutException ste) {
                    // A fresh copy of the base connection is used for the next try.
                    copyBaseConnection();

                    // Remember the timeout so that a 504 can be reported if no try succeeds.
                    stex = ste;
                }
                catch (SSLHandshakeException shex) {
                    setError(HttpURLConnection.HTTP_BAD_GATEWAY, getBundleFactory().getResourceBundle(UI_RESOURCE_BUNDLE).getString("proxy_ui_ssl_certificate_not_trusted_0"));

                    if (isLoggable) {
                        LOGGER.log(LOG_LEVEL, "The SSL certificate was not trusted.", shex);
                    }

                    connected = true;
                }
                catch (IOException ioex) {
                    setError(HttpURLConnection.HTTP_BAD_GATEWAY, "An unhandled exception occured connecting to the target host");

                    if (isLoggable) {
                        LOGGER.log(LOG_LEVEL, "An unhandled exception occured connecting to the target host", ioex);
                    }

                    connected = true;
                }

                tryCount++;
            }

        }
        finally {
            // If a connection could not be established, disconnect and report
            // a timeout if one occurred.
            if (!connected) {
                // Reached only when every try timed out, or when no try ran because the retry
                // count is 0 or less. disconnect() returns the lease and marks the filter
                // disconnected.
                disconnect();

                // connected is then set back to true so later accessors see the 504 and do not
                // call connect() again; the message reports the delegate's connect timeout, e.g.
                // "...didn't answer within 5000ms".
                if (stex != null) {
                    StringBuilder effectiveUrl = new StringBuilder();
                    effectiveUrl.append("The target resource [").append(url); //$NON-NLS-1$
                    effectiveUrl.append("] didn't answer within ").append(baseConnection.getConnectTimeout()).append("ms"); //$NON-NLS-1$ //$NON-NLS-2$

                    connected = true;
                    setError(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, effectiveUrl.toString());

                    if (isLoggable) {
                        LOGGER.log(LOG_LEVEL, "The target resource [{0}] didn't answer within {1} ms", new Object[] { url, baseConnection.getConnectTimeout() });
                    }
                }
            }
        }

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, "connect()");
        }
    }

    /**
     * Closes the delegate only if a connection was settled, and returns the lease only if one is
     * held. The finally block always leaves the filter marked disconnected, so a later connect()
     * throws IllegalStateException. If neither flag is set the method returns early and leaves
     * disconnected false.
     */
    @Override
    public void disconnect() {
        // Delegation target wasn't engaged and no lease is held, nothing to disconnect or release.
        if (!connected && !connectionAcquired) {
            return;
        }

        try {
            // Disconnect the base connection if a connection was actually queued.
            if (connected) {
                baseConnection.disconnect();
            }
        }
        finally {
            // Release the connection back to the connection manager only if a lease was obtained.
            if (connectionAcquired) {
                // Releasing under the same HostConfiguration used for acquiring keeps the
                // manager's per-host count balanced.
                connMgr.releaseConnection(this.hostConfig);

                connectionAcquired = false;
            }

            connected = false;
            disconnected = true;
        }
    }

    @Override
    public boolean getAllowUserInteraction() {
        return baseConnection.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout() {
        return baseConnection.getConnectTimeout();
    }

    /**
     * The content and response accessors call connect() first and let its IOException propagate;
     * since connect() records most failures as error codes, they usually return data from the
     * delegate instead.
     */
    @Override
    public Object getContent() throws IOException {
        connect();
        return baseConnection.getContent();
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        connect();
        return baseConnection.getContent(classes);
    }

    /**
     * Header and metadata accessors connect lazily but swallow any IOException from connect(), so
     * a failure shows up only as the delegate's default value, e.g. null or -1.
     */
    @Override
    public String getContentEncoding() {
        doConnectWithoutException();
        return baseConnection.getContentEncoding();
    }

    @Override
    public int getContentLength() {
        doConnectWithoutException();
        return baseConnection.getContentLength();
    }

    @Override
    public String getContentType() {
        doConnectWithoutException();
        return baseConnection.getContentType();
    }

    @Override
    public long getDate() {
        doConnectWithoutException();
        return baseConnection.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return baseConnection.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return baseConnection.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return baseConnection.getDoOutput();
    }

    /**
     * Does not connect first; before connect() this returns whatever the unconnected delegate
     * returns.
     */
    @Override
    public InputStream getErrorStream() {
        return baseConnection.getErrorStream();
    }

    @Override
    public long getExpiration() {
        doConnectWithoutException();
        return baseConnection.getExpiration();
    }

    @Override
    public String getHeaderField(int pos) {
        doConnectWithoutException();
        return baseConnection.getHeaderField(pos);
    }

    @Override
    public String getHeaderField(String key) {
        doConnectWithoutException();
        return baseConnection.getHeaderField(key);
    }

    @Override
    public long getHeaderFieldDate(String key, long defaultValue) {
        doConnectWithoutException();
        return baseConnection.getHeaderFieldDate(key, defaultValue);
    }

    @Override
    public int getHeaderFieldInt(String key, int defaultValue) {
        doConnectWithoutException();
        return baseConnection.getHeaderFieldInt(key, defaultValue);
    }

    @Override
    public String getHeaderFieldKey(int pos) {
        doConnectWithoutException();
        return baseConnection.getHeaderFieldKey(pos);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        doConnectWithoutException();
        return baseConnection.getHeaderFields();
    }

    @Override
    public long getIfModifiedSince() {
        return baseConnection.getIfModifiedSince();
    }

    /**
     * Connects, then opens the delegate's stream. On a read timeout a 504 naming the read timeout
     * is recorded and null is returned instead of throwing. Retry errors and other IO errors are
     * rethrown after optional logging of the response code.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "getInputStream()", new Object[0]);
        }

        connect();

        InputStream is = null;

        try {
            is = baseConnection.getInputStream();
        }
        catch (HttpRetryException e1) {
            if (isLoggable) {
                LOGGER.log(LOG_LEVEL, "Retry error while in streaming mode: {0}, {1}", new Object[] { baseConnection.getResponseCode(), e1 });
            }
            throw e1;
        }
        catch (SocketTimeoutException ste) {
            StringBuilder effectiveUrl = new StringBuilder();
            effectiveUrl.append("The target resource [").append(url); //$NON-NLS-1$
            effectiveUrl.append("] didn't send data within ").append(baseConnection.getReadTimeout()).append("ms"); //$NON-NLS-1$ //$NON-NLS-2$
            setError(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, effectiveUrl.toString());

            if (isLoggable) {
                LOGGER.log(LOG_LEVEL, "The target resource [{0}] didn't send data within {1} ms", new Object[] { url, baseConnection.getReadTimeout() });
            }
        }
        catch (IOException e) {
            if (isLoggable) {
                LOGGER.log(LOG_LEVEL, "IOException catched, response code is {0}, Exception was {1}", new Object[] { baseConnection.getResponseCode(), e });
            }

            throw e;
        }

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, "getInputStream()", is);
        }

        return is;
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return baseConnection.getInstanceFollowRedirects();
    }

    @Override
    public long getLastModified() {
        doConnectWithoutException();
        return baseConnection.getLastModified();
    }

    /**
     * Does not call connect(); writing the body can happen before the lease is taken in connect().
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return baseConnection.getOutputStream();
    }

    @Override
    public Permission getPermission() throws IOException {
        return baseConnection.getPermission();
    }

    @Override
    public int getReadTimeout() {
        return baseConnection.getReadTimeout();
    }

    @Override
    public String getRequestMethod() {
        return baseConnection.getRequestMethod();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return baseConnection.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String field) {
        return baseConnection.getRequestProperty(field);
    }

    /**
     * Connects first, so the first response call also triggers the lease and retries; an error
     * recorded there is reported through the superclass's setError handling.
     */
    @Override
    public int getResponseCode() throws IOException {
        connect();

        return baseConnection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        connect();
        return baseConnection.getResponseMessage();
    }

    @Override
    public URL getURL() {
        return baseConnection.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return baseConnection.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        baseConnection.setAllowUserInteraction(newValue);
    }

    /**
     * Stores the length in the inherited chunkLength field, which copyBaseConnection reads to
     * re-apply chunked mode on a retry delegate.
     */
    @Override
    public void setChunkedStreamingMode(int chunklen) {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "setChunkedStreamingMode(chunklen)", new Object[] { chunklen });
        }

        // Use the default chunk length of 4k if the given one is less than or equal to 0.
        if (chunklen <= 0) {
            if (isLoggable) {
                LOGGER.log(LOG_LEVEL, "Chunk length is <= 0, using default chunk length ({0})", DEFAULT_CHUNK_LEN);
            }

            this.chunkLength = DEFAULT_CHUNK_LEN;
        }
        else {
            this.chunkLength = chunklen;
        }

        // Set the chunk length on the base URLConnection
        baseConnection.setChunkedStreamingMode(this.chunkLength);

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, "setChunkedStreamingMode(chunklen)");
        }
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        baseConnection.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        baseConnection.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        baseConnection.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        baseConnection.setDoOutput(newValue);
    }

    /**
     * Stores the inherited fixedContentLength, replayed by copyBaseConnection on a retry. Zero is
     * accepted and only negative lengths throw.
     */
    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "setFixedLengthStreamingMode(contentLength)", new Object[] { contentLength });
        }

        if (contentLength < 0) {
            throw new IllegalArgumentException("invalid content length");
        }

        this.fixedContentLength = contentLength;

        // Set the fixed content length on the base URLConnection
        baseConnection.setFixedLengthStreamingMode(this.fixedContentLength);

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, "setFixedLengthStreamingMode(contentLength)");
        }
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        baseConnection.setIfModifiedSince(newValue);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        baseConnection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        baseConnection.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        baseConnection.setRequestMethod(method);
    }

    /**
     * Replaces all recorded values for the header with one entry, matching the delegate's replace
     * semantics; e.g. after adding Accept "a" and "b", setting "c" records only [c].
     */
    @Override
    public void setRequestProperty(String field, String newValue) {
        if (LOGGER.isLoggable(LOG_LEVEL)) {
            LOGGER.entering(LOG_CLASS, "setRequestProperty()", new Object[] { field, newValue });
        }

        // If a rq header is set manually the entire old value is replaced. So we have to create a new list holding
        // the value as it is: split at its commas, a value such as a date would be re-added as several headers.
        List<String> values = new ArrayList<String>(1);
        values.add(newValue);

        addedRequestHeaders.put(field, values);

        baseConnection.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        baseConnection.setUseCaches(newValue);
    }

    /**
     * Answers from the configured HostConfiguration rather than asking the delegate.
     */
    @Override
    public boolean usingProxy() {
        return hostConfig.usingProxy();
    }

    @Override
    public String toString() {
        return baseConnection.toString();
    }

    /**
     * Attempt a connection without throwing an exception.
     */
    private void doConnectWithoutException() {
        // Used by accessors that cannot throw checked exceptions; any failure is already recorded
        // as an error code by connect() itself.
        try {
            connect();
        }
        catch (IOException e) {
            // suppress
        }
    }

    /**
     * Every delegate swap goes through here so the superclass sees the same delegate and the
     * manager settings are reapplied to it.
     */
    @Override
    public void setDelegateConnection(HttpURLConnection delegate) {
        this.baseConnection = delegate;

        super.setDelegateConnection(this.baseConnection);

        configureBaseConnection();
    }

    /**
     * Overridden only to widen access; the recorded code and message are handled by the
     * superclass.
     */
    @Override
    public void setError(int rc, String rm) {
        super.setError(rc, rm);
    }

    /*
     * Creates a new URL connection and copies most parameters of the current
     * connection to the new one. Used to retry after a connection timed out.
     */
    private void copyBaseConnection() {

        // Called from connect() after a timeout. It opens a new connection to the same URL through
        // the configured proxy, copies timeouts, redirect policy, I/O flags, streaming mode,
        // method, caching and all recorded headers onto it, then disconnects the old delegate.
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

        if (isLoggable) {
            LOGGER.entering(LOG_CLASS, "copyBaseConnection()", new Object[0]);
        }

        HttpURLConnection old = baseConnection;
        HttpURLConnection newCon;
        try {
            Proxy proxy = hostConfig.getProxy();
            // A non-null proxy, including NO_PROXY, goes through openConnection(proxy); only a
            // null proxy uses the plain call.
            newCon = (HttpURLConnection) ((proxy != null) ? url.openConnection(proxy) : url.openConnection());
        }
        catch (IOException e) {
            // If opening fails, a 500 is recorded and the old delegate stays in place for the next
            // try.
            super.setError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());

            if (isLoggable) {
                LOGGER.exiting(LOG_CLASS, "copyBaseConnection()");
            }

            return;
        }
        this.setDelegateConnection(newCon);
        // These copies come after setDelegateConnection, so values changed on the old delegate
        // override the manager defaults it just applied.
        baseConnection.setConnectTimeout(old.getConnectTimeout());
        baseConnection.setReadTimeout(old.getReadTimeout());
        baseConnection.setInstanceFollowRedirects(old.getInstanceFollowRedirects());
        baseConnection.setDoInput(old.getDoInput());
        baseConnection.setDoOutput(old.getDoOutput());

        // Both inherited fields default to -1 in HttpURLConnection, so -1 means the mode was never
        // set through this wrapper.
        if (this.fixedContentLength != -1) {
            if (isLoggable) {
                LOGGER.log(LOG_LEVEL, "fixedContentLength != -1, setting up fixed content length streaming!");
            }

            baseConnection.setFixedLengthStreamingMode(fixedContentLength);
        }

        if (this.chunkLength != -1) {
            if (isLoggable) {
                LOGGER.log(LOG_LEVEL, "chunkLength != -1, setting up chunked streaming!");
            }

            baseConnection.setChunkedStreamingMode(chunkLength);
        }

        try {
            // The method was accepted by the old delegate, so the same string is expected to be
            // valid here; a ProtocolException is ignored.
            baseConnection.setRequestMethod(old.getRequestMethod());
        }
        catch (ProtocolException e) {
            // Must not happen (request method was valid!)
        }

        baseConnection.setUseCaches(old.getUseCaches());

        // Copy request headers
        for (Iterator<Map.Entry<String, List<String>>> i = addedRequestHeaders.entrySet().iterator(); i.hasNext();) {
            // Headers are re-added with addRequestProperty so multi-valued entries keep each value
            // separately in recorded order.
            Map.Entry<String, List<String>> entry = i.next();
            String header = entry.getKey();

            for (Iterator<String> j = entry.getValue().iterator(); j.hasNext();) {
                String value = j.next();
                baseConnection.addRequestProperty(header, value);
            }
        }

        // Disconnected last, after all settings have been read from it.
        old.disconnect();

        if (isLoggable) {
            LOGGER.exiting(LOG_CLASS, "copyBaseConnection()");
        }
    }


}
