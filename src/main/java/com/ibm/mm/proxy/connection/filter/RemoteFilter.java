package com.ibm.mm.proxy.connection.filter;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.connection.HttpURLConnectionFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * End of the filter chain: every method forwards to a real HttpURLConnection opened for the URL.
 */
public class RemoteFilter extends HttpURLConnectionFilter
{

    protected final static String COPYRIGHT = "Licensed Materials - Property of Example Corp, , (C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    private static final String LOG_CLASS = RemoteFilter.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

    /**
     * When opening the connection fails in the constructor, the error set there makes this the
     * error connection, so the methods below answer with that error.
     */
    private HttpURLConnection baseConnection;

    /**
     * Constructs an RemoteFilter object
     */
    public RemoteFilter(URL url, Context appCtx)
    {
        super(url, appCtx);
        boolean isFinestLogEnabled = LOGGER.isLoggable(LOG_LEVEL);
        if (isFinestLogEnabled)
            LOGGER.entering(LOG_CLASS, "RemoteFilter(url, appCtx)",
                    new Object[]
                    { url, appCtx });
        try
        {
            // Casting assumes the URL uses an HTTP or HTTPS scheme; any other scheme throws
            // ClassCastException, which the catch below does not handle.
            setDelegateConnection((HttpURLConnection) url.openConnection());
        }
        catch (IOException ih)
        {
            /**
             * Save exception as a response code/message,
             * getResponseCode/getResponseMessage will return these.
             */
            super.setError(HttpURLConnection.HTTP_INTERNAL_ERROR, ih.getMessage());
            // Returns without the exit log entry; the delegate is the error connection.
            return;
        }
        if (isFinestLogEnabled)
        {
            LOGGER.exiting(LOG_CLASS, "RemoteFilter(url, appCtx)");
        }
    }

    /**
     * Add the given request property.
     */
    public void addRequestProperty(String key, String value)
    {
        // Unlike RequestHeaderValidationFilter, no header filtering is done at this level.
        baseConnection.addRequestProperty(key, value);
    }

    /**
     * Connect to a remote url
     * 
     * @exception IOException
     *                if there is an error while connecting.
     */
    public void connect() throws IOException
    {
        // Performs the actual network connection; earlier filters decide whether this is reached.
        baseConnection.connect();
    }

    /**
     * Disconnect a previously connected remote url
     */
    public void disconnect()
    {
        baseConnection.disconnect();
    }

    /**
     * Returns the value of the allowUserInteraction flag.
     * 
     * @return reflects the value of the allowUserInteraction flag
     */
    public boolean getAllowUserInteraction()
    {
        return baseConnection.getAllowUserInteraction();
    }

    /**
     * Get the value of the connectTimeout on the remote connection. The initial
     * value of this is 0, which means that there is no limit on the wait time.
     * The time is in milliseconds.
     * 
     * @return The connectTimeout in milliseconds
     */
    public int getConnectTimeout()
    {
        return baseConnection.getConnectTimeout();
    }

    /**
     * Get the contents of this http url connection.
     * 
     * @return the contents.
     * @exception IOException
     *                if the request could not be processed
     */
    public Object getContent() throws IOException
    {
        return baseConnection.getContent();
    }

    /**
     * Get the contents of this http url connection. This ultimately calls
     * getContentType to perform the necessary types.
     * 
     * @return the contents.
     * @exception IOException
     *                if the request could not be processed
     */
    public Object getContent(Class[] types) throws IOException
    {
        return baseConnection.getContent(types);
    }

    /**
     * Fetch the content encoding for this HTTP response.
     * 
     * @return the content encoding
     */
    public String getContentEncoding()
    {
        return baseConnection.getContentEncoding();
    }

    /**
     * Fetch the content length for this HTTP response.
     * 
     * @return the content length
     */
    public int getContentLength()
    {
        return baseConnection.getContentLength();
    }

    /**
     * Fetch the content type for this HTTP response.
     * 
     * @return the content type.
     */
    public String getContentType()
    {
        return baseConnection.getContentType();
    }

    /**
     * Fetch the date header for this HTTP response.
     */
    public long getDate()
    {
        return baseConnection.getDate();
    }

    /**
     * Gets the default usesCaches flag
     * 
     * @return true if use the cache if available.
     */
    public boolean getDefaultUseCaches()
    {
        return baseConnection.getDefaultUseCaches();
    }

    /**
     * Gets the value of the doInput flag.
     * 
     * @return the value of the doInput flag.
     */
    public boolean getDoInput()
    {
        return baseConnection.getDoInput();
    }

    /**
     * Get the doOutput flag value
     * 
     * @return The doOutput flag
     */
    public boolean getDoOutput()
    {
        return baseConnection.getDoOutput();
    }

    /**
     * Gets the error stream of this http url connection
     * 
     * @return the error stream or null if there is no error.
     */
    public InputStream getErrorStream()
    {
        return baseConnection.getErrorStream();
    }

    /**
     * Fetch the expires header for this HTTP response.
     */
    public long getExpiration()
    {
        return baseConnection.getExpiration();
    }

    /**
     * Fetch the header field at the specified index for this HTTP response.
     */
    public String getHeaderField(int index)
    {
        return baseConnection.getHeaderField(index);
    }

    /**
     * Fetch the specified header for this HTTP response.
     */
    public String getHeaderField(String name)
    {
        return baseConnection.getHeaderField(name);
    }

    /**
     * Fetch the specified header's date value for this HTTP response
     * 
     * @param name
     *            java.lang.String name of the header desired.
     * @param Default
     *            long value to return if header is missing or not valid.
     * @return Default value of the header date if it exists or the passed in
     *         Default.
     */
    public long getHeaderFieldDate(String name, long Default)
    {
        return baseConnection.getHeaderFieldDate(name, Default);
    }

    /**
     * Fetch the specified header's integer value for this HTTP response
     * 
     * @param name
     *            java.lang.String name of the header desired.
     * @param Default
     *            int value to return if header is missing or not valid.
     * @return Default value of the header integer if it exists or the passed in
     *         Default.
     */
    public int getHeaderFieldInt(String name, int Default)
    {
        return baseConnection.getHeaderFieldInt(name, Default);
    }

    /**
     * Fetch the header field key for the specified index for this HTTP
     * response.
     */
    public String getHeaderFieldKey(int index)
    {
        return baseConnection.getHeaderFieldKey(index);
    }

    /**
     * Fetch the map of header fields for this HTTP response. The map is indexed
     * by a string containing the field key. The value for the index is a list
     * in insertion order.
     * 
     * @return Map<String,List<String>> of headers, keyed by the header specific
     *         key.
     */
    public Map<String, List<String>> getHeaderFields()
    {
        return baseConnection.getHeaderFields();
    }

    /**
     * Gets the ifModifiedSince value
     * 
     * @return the ifModifiedsince time
     */
    public long getIfModifiedSince()
    {
        return baseConnection.getIfModifiedSince();
    }

    /**
     * Gets the inputsteam of the http url connection.
     * 
     * @return the instream.
     * @exception IOException
     *                if an error occurs
     */
    public InputStream getInputStream() throws IOException
    {
        return baseConnection.getInputStream();
    }

    /**
     * Fetch the followsRedirects flag for this http url connection
     * 
     * @return the boolean value of the flag true if following redirects and
     *         false otherwise
     */
    public boolean getInstanceFollowRedirects()
    {
        return baseConnection.getInstanceFollowRedirects();
    }

    /**
     * Fetch the last modified header for this HTTP response.
     */
    public long getLastModified()
    {
        return baseConnection.getLastModified();
    }

    /**
     * Gets the outputStream of this http url connection.
     * 
     * @return the output stream for writing.
     * @exception IOException
     *                if unable to open an output stream for writing.
     */
    public OutputStream getOutputStream() throws IOException
    {
        return baseConnection.getOutputStream();
    }

    /**
     * Get the permission of this http url connection.
     * 
     * @return the permission of the underlying connection.
     * @exception IOException
     *                if there is an io error
     */
    public Permission getPermission() throws IOException
    {
        return baseConnection.getPermission();
    }

    /**
     * Fetch the value of the read time out on this connection.
     * 
     * @return value of the read time out
     */
    public int getReadTimeout()
    {
        return baseConnection.getReadTimeout();
    }

    /**
     * Fetch the request method for this HTTP request.
     */
    public String getRequestMethod()
    {
        return baseConnection.getRequestMethod();
    }

    /**
     * Fetch the requestProperties of the http connection
     * 
     * @return returns a Map<String,List<String>> of properties keyed by the
     *         property name.
     */
    public Map<String, List<String>> getRequestProperties()
    {
        return baseConnection.getRequestProperties();
    }

    /**
     * Fetch the value of the specified request property for this HTTP request.
     * 
     * @param key
     *            String java.lang.String specifying the property to query
     * @return value of the key property
     */
    public String getRequestProperty(String key)
    {
        return baseConnection.getRequestProperty(key);
    }

    /**
     * Fetch the response code for this HTTP response.
     */
    public int getResponseCode() throws IOException
    {
        return baseConnection.getResponseCode();
    }

    /**
     * Fetch the response message for this HTTP response.
     */
    public String getResponseMessage() throws IOException
    {
        return baseConnection.getResponseMessage();
    }

    /**
     * Get the url of this connection
     * 
     * @return the url
     */
    public URL getURL()
    {
        return baseConnection.getURL();
    }

    /**
     * Gets the usesCaches flag
     * 
     * @return true if use the cache if available.
     */
    public boolean getUseCaches()
    {
        return baseConnection.getUseCaches();
    }

    /**
     * Sets the value of the allowUserInteraction field
     * 
     * @param allowUserInteraction
     *            the new value of the allowsUserInteraction flag.
     */
    public void setAllowUserInteraction(boolean allowUserInteraction)
    {
        baseConnection.setAllowUserInteraction(allowUserInteraction);
    }

    /**
     * Sets the specified chunk length
     * 
     * @param chunkLength
     *            the chunk length
     */
    public void setChunkedStreamingMode(int chunkLength)
    {
        // Must be called before connecting; the underlying connection throws otherwise.
        baseConnection.setChunkedStreamingMode(chunkLength);
    }

    /**
     * Set the value of the connectTimeout on the remote connection.
     * 
     * @param timeout
     *            The new timeout, in milliseconds.
     */
    public void setConnectTimeout(int timeout)
    {
        baseConnection.setConnectTimeout(timeout);
    }

    /**
     * Sets the default usesCaches flag
     * 
     * @param defaultUsesCaches
     *            the new default value
     */
    public void setDefaultUseCaches(boolean defaultUsesCaches)
    {
        baseConnection.setDefaultUseCaches(defaultUsesCaches);
    }

    /**
     * Sets the new value of the doInput flag
     * 
     * @param doInput
     *            The new doInput flag.
     */
    public void setDoInput(boolean doInput)
    {
        baseConnection.setDoInput(doInput);
    }

    /**
     * Set the doOutput flag value.
     * 
     * @param doOutput
     *            The new doOutput flag
     */
    public void setDoOutput(boolean doOutput)
    {
        baseConnection.setDoOutput(doOutput);
    }

    /**
     * Sets the fixed content length
     * 
     * @param contentLength
     *            the size of the content length
     */
    public void setFixedLengthStreamingMode(int contentLength)
    {
        // Like chunked mode, only valid before connecting; an int limits the length to 2 GB.
        baseConnection.setFixedLengthStreamingMode(contentLength);
    }

    /**
     * Sets the ifModifiedSince value
     * 
     * @param ifModifiedSince
     *            the if modified since time
     */
    public void setIfModifiedSince(long ifModifiedSince)
    {
        baseConnection.setIfModifiedSince(ifModifiedSince);
    }

    /**
     * Set the instance followsRedirects flag for this http connection
     * 
     * @param followRedirects
     *            if true follow redirects if false dont follow
     */
    public void setInstanceFollowRedirects(boolean followRedirects)
    {
        baseConnection.setInstanceFollowRedirects(followRedirects);
    }

    /**
     * Set the new value of the read time out on this connection.
     * 
     * @param timeout
     *            value of the read time out
     */
    public void setReadTimeout(int timeout)
    {
        baseConnection.setReadTimeout(timeout);
    }

    /**
     * Sets the request method for the connection
     * 
     * @param method
     *            the request method
     * @exception ProtocolException -
     *                for an invalid request method
     */
    public void setRequestMethod(String method) throws ProtocolException
    {
        baseConnection.setRequestMethod(method);
    }

    /**
     * Sets the value for a request property
     * 
     * @param key
     *            property id
     * @param value
     *            property value.
     */
    public void setRequestProperty(String key, String value)
    {
        baseConnection.setRequestProperty(key, value);
    }

    /**
     * Sets the usesCaches flag
     * 
     * @param val
     *            the usesCaches value
     */
    public void setUseCaches(boolean val)
    {
        baseConnection.setUseCaches(val);
    }

    /**
     * Return a string representation of this object
     * 
     * @return java.lang.String of this object
     */
    public String toString()
    {
        return baseConnection.toString();
    }

    /**
     * Return indication of whether this connection uses a proxy.
     * 
     * @return true if the base connection uses a proxy.
     */
    public boolean usingProxy()
    {
        return baseConnection.usingProxy();
    }

    /**
     * Keeps a local copy so the delegate methods here need no cast, and also registers it with the
     * base class so shared behaviour uses the same connection.
     */
    public void setDelegateConnection(HttpURLConnection baseConnection)
    {
        this.baseConnection = baseConnection;
        super.setDelegateConnection(baseConnection);
    }
}
