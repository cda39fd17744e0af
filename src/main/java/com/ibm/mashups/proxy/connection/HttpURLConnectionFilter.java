package com.ibm.mashups.proxy.connection;

import com.ibm.mashups.proxy.Context;
import com.ibm.mm.proxy.Copyright;
import com.ibm.mm.proxy.ResourceBundleFactory;
import com.ibm.mm.proxy.connection.base.EndpointConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class of the filters of the proxy's connection chain. A filter is an HttpURLConnection that
 * passes every request and response method on to the next connection of the chain, its delegate,
 * and overrides the methods whose rule it enforces.
 * The getters of the content type, length, encoding and of the dates are URLConnection's own,
 * which read this filter's header fields.
 * <p>
 * Like HttpURLConnection, a filter connects implicitly: a response read, or getOutputStream, runs
 * this filter's own connect() first if it has not connected yet, so the checks filters make in
 * connect() are never skipped. The response is read as one: a header read lets the chain below
 * settle its status first, and a status or body read lets this filter handle the headers first,
 * so a filter's error on either side shows in both.
 * <p>
 * A filter that refuses a request calls {@link #setError(int, String)}: its delegate becomes an
 * {@link EndpointConnection} with the error status and error page, and the rest of the chain is cut
 * off.
 */
public abstract class HttpURLConnectionFilter extends HttpURLConnection {
    /** This is the copyright header used for IBM source code */
    protected static final String COPYRIGHT = Copyright.SHORT;

    /** Stands for the value of a header that carries credentials, see {@link #secureHeaderValue}. */
    private static final String SECURED_VALUE = "********"; //$NON-NLS-1$

    /**
     * Compared case-insensitively by secureHeaderValue; a header added here has its value masked
     * in every log line that goes through it.
     */
    private static final String[] SECURE_HEADERS = { "Cookie", "Set-Cookie", "Authorization", "Proxy-Authorization" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    /**
     * Fixed at construction; every filter of one chain is made with the context of its request.
     */
    private final Context runtimeCtx;

    /** The next connection of the chain. */
    private HttpURLConnection delegate;

    /**
     * @param url the URL this filter is made for
     * @param runtimeCtx the runtime context of the request
     */
    public HttpURLConnectionFilter(URL url, Context runtimeCtx) {
        super(url);
        this.runtimeCtx = runtimeCtx;
    }

    /**
     * @param delegate the next connection of the chain
     */
    public void setDelegateConnection(HttpURLConnection delegate) {
        this.delegate = delegate;
    }

    /**
     * @return the URL this filter was made for; the next filter of the chain is made for it
     */
    public URL getTargetURL() {
        return url;
    }

    protected Context getRuntimeContext() {
        return runtimeCtx;
    }

    protected ResourceBundleFactory getBundleFactory() {
        return ResourceBundleFactory.getInstance(Locale.getDefault());
    }

    /**
     * @return the value as it may appear in a log line: a mask for headers that carry credentials
     */
    protected String secureHeaderValue(String key, String value) {
        for (String header : SECURE_HEADERS) {
            if (header.equalsIgnoreCase(key)) {
                return SECURED_VALUE;
            }
        }
        return value;
    }

    /**
     * Turns the response of this filter into an error and cuts off the rest of the chain, which is
     * disconnected.
     *
     * @param rc the status code
     * @param message the message of the error page, or null for the status's own message
     */
    public void setError(int rc, String message) {
        // Keeps the old delegate so it can be disconnected once the EndpointConnection has
        // replaced it; it is null if no delegate was set yet.
        final HttpURLConnection cutOff = delegate;
        setDelegateConnection(new EndpointConnection(url, rc, message));
        // Marks the filter connected so a later read never runs this filter's connect() and its
        // checks again on the error endpoint.
        connected = true;
        if (cutOff != null) {
            cutOff.disconnect();
        }
    }

    /**
     * @param rc the status code of the error
     * @see #setError(int, String)
     */
    public void setError(int rc) {
        setError(rc, null);
    }

    /**
     * Connects the delegate and marks this filter connected.
     */
    @Override
    public void connect() throws IOException {
        // The delegate must be set first. connected is set only after the chain below connects, so
        // if that throws, the next read tries to connect again.
        delegate.connect();
        connected = true;
    }

    private void connectIfNeeded() throws IOException {
        if (!connected) {
            connect();
        }
    }

    /** Before a status or body read: connects, and lets this filter handle the headers. */
    private void readResponse() throws IOException {
        connectIfNeeded();
        // Calls this filter's own getHeaderFields, which a subclass may override, so its header
        // handling, and any setError it makes, happens before a status or body is returned.
        getHeaderFields();
    }

    /** Before a header read: connects, and lets the chain below settle its status. */
    private void readHeaders() {
        try {
            connectIfNeeded();
            // Asks the delegate, not this filter: this filter's getResponseCode reads the headers,
            // which would come back here and recurse.
            delegate.getResponseCode();
        } catch (IOException e) {
            // as in HttpURLConnection, a header read answers with what the connection has
        }
    }

    /**
     * getErrorStream declares no IOException, so a failed connect or read is swallowed and the
     * delegate answers with what it has.
     */
    private void readResponseQuietly() {
        try {
            readResponse();
        } catch (IOException e) {
            // as in HttpURLConnection, the error stream answers with what the connection has
        }
    }

    @Override
    public void disconnect() {
        // Goes down the chain; after setError this disconnects the error endpoint, as the cut-off
        // chain was already disconnected.
        delegate.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public int getResponseCode() throws IOException {
        readResponse();
        return delegate.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        readResponse();
        return delegate.getResponseMessage();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        readResponse();
        return delegate.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        readResponseQuietly();
        return delegate.getErrorStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Connects without reading the response, since the request body is written before a
        // response exists.
        connectIfNeeded();
        return delegate.getOutputStream();
    }

    @Override
    public String getHeaderField(int n) {
        readHeaders();
        return delegate.getHeaderField(n);
    }

    @Override
    public String getHeaderField(String name) {
        readHeaders();
        return delegate.getHeaderField(name);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        readHeaders();
        return delegate.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        readHeaders();
        return delegate.getHeaderFields();
    }

    @Override
    public URL getURL() {
        // Answers with the delegate's URL; getTargetURL gives this filter's own.
        return delegate.getURL();
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    @Override
    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        delegate.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        delegate.addRequestProperty(key, value);
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public void setDoInput(boolean doInput) {
        delegate.setDoInput(doInput);
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        delegate.setDoOutput(doOutput);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        delegate.setConnectTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        delegate.setReadTimeout(timeout);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        delegate.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        delegate.setUseCaches(useCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        delegate.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        delegate.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        // As with any HttpURLConnection, streaming modes only take effect if set before the
        // delegate connects.
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }
}
