/*
 * Acts as an HttpURLConnection that never contacts a server. It reports the response code given to
 * its constructor, builds two headers (the status line and Content-Type), serves a small HTML
 * error page from getErrorStream, throws from getInputStream, and discards anything written to it.
 * The header map and the error stream are each built on first request and cached in fields for
 * later calls. Status text comes from the StatusMessage table, and the optional message is
 * HTML-escaped by encodeDataString before it goes into the page.
 */
package com.ibm.mm.proxy.connection.base;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used when we encountered abnormal conditions in a filter and need to abort any future processing of the chain and just return a (good, bad or
 * ugly) response
 */
public class EndpointConnection extends HttpURLConnection {

    protected static final String COPYRIGHT = "Licensed Materials - " //$NON-NLS-1$
            + "Property of IBM, " //$NON-NLS-1$
            + ", " //$NON-NLS-1$
            + "(C) 5724-U69 Copyright IBM Corp. 2008, 2010 - " //$NON-NLS-1$
            + "All Rights reserved. US Government Users Restricted Rights - " //$NON-NLS-1$
            + "Use, duplication or disclosure restricted by GSA ADP " //$NON-NLS-1$
            + "Schedule Contract with IBM Corp."; //$NON-NLS-1$

    private static final String LOG_CLASS = EndpointConnection.class.getName();
    /**
     * Every trace call is guarded by isLoggable at this level, so log arguments are only built
     * when FINER is enabled.
     */
    private static final Level LOG_LEVEL = Level.FINER;
    private final static Logger LOGGER = Logger.getLogger(LOG_CLASS);

    /**
     * Protocol prefix of the status line built in initializeResponseHeaders.
     */
    private static final String HTTP_11 = "HTTP/1.1"; //$NON-NLS-1$

    // extra fake header, always reported as "true" by getHeaderField
    public static final String MAGIC_HEADER = "EnpointConnectionAvailable"; //$NON-NLS-1$

    /**
     * Used both as the map key and as the key at index 1 in getHeaderFieldKey and
     * getHeaderField(int), so all three must agree.
     */
    private static final String HDR_CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$

    /**
     * Optional detail text for the error page body; when null, the body shows the status text
     * instead.
     */
    private final String msg;
    /**
     * Built once by getErrorStream and then returned as the same object, so a second caller gets a
     * stream that may already be partly read.
     */
    private InputStream errorStream;
    private OutputStream outputStream;
    /**
     * Stays null until the first header query. Because that query only builds the map when the
     * field is null, a subclass that fills this field in first keeps its own headers.
     */
    protected Map<String, List<String>> responseHeaders;

    /**
     * Ignores every write, so a request body written by a caller is dropped without error.
     */
    private class NullOutputStream extends OutputStream {
        public NullOutputStream() {
        }

        public void write(byte[] buf, int off, int len) throws IOException {
        }

        public void write(byte[] b) throws IOException {
        }

        public void write(int b) throws IOException {
        }
    }

    /**
     * Only stores the inherited url and responseCode fields. responseMessage stays null until
     * getResponseMessage fills it.
     */
    public EndpointConnection(URL iUrl, int iRC, String msg) {
        super(iUrl);
        responseCode = iRC;
        this.msg = msg;
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the catch branch is not reached in
     * practice.
     */
    private byte[] stringToByteArray(String iStr) {
        try {
            return iStr.getBytes("UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    /**
     * There is nothing to open, so this only sets the inherited flag; repeated calls have no other
     * effect.
     */
    public void connect() throws IOException {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean usingProxy() {
        return false;
    }

    /**
     * A LinkedHashMap keeps insertion order, so getHeaderFields lists the status line first and
     * Content-Type second. For example, code 404 gives "HTTP/1.1 404 Not Found".
     */
    private void initializeResponseHeaders() {
        boolean loggable = LOGGER.isLoggable(LOG_LEVEL);
        if (loggable) LOGGER.entering(LOG_CLASS, "initializeResponseHeaders()", new Object[0]); //$NON-NLS-1$

        if (loggable) LOGGER.log(LOG_LEVEL, "Initializing map and transfering headers"); //$NON-NLS-1$
        responseHeaders = new LinkedHashMap<String, List<String>>();

        // status line is stored under the null key
        List<String> theList = new LinkedList<String>();
        // The status line carries the standard message of the status code, as getResponseMessage.
        theList.add(HTTP_11 + " " + responseCode + " " + StatusMessage.get(responseCode)); //$NON-NLS-1$ //$NON-NLS-2$
        // The null key follows the HttpURLConnection convention for the status line; LinkedHashMap
        // accepts a null key.
        responseHeaders.put(null, theList);

        theList = new LinkedList<String>();
        // Matches the body getErrorStream produces, which is HTML encoded as UTF-8.
        theList.add("text/html;charset=utf-8"); //$NON-NLS-1$
        responseHeaders.put(HDR_CONTENT_TYPE, theList);
    }

    /**
     * Index view of the two built headers: 0 is the status line, 1 is Content-Type, and any other
     * index gives null. MAGIC_HEADER cannot be reached by index.
     */
    public String getHeaderField(int n) {
        if (n == 0) {
            return getHeaderField((String) null);
        } else if (n == 1) {
            return getHeaderField(HDR_CONTENT_TYPE);
        }
        return null;
    }

    /**
     * Index 0 has no key because the status line has no header name.
     */
    public String getHeaderFieldKey(int n) {
        if (n == 0) {
            return null;
        } else if (n == 1) {
            return HDR_CONTENT_TYPE;
        }
        return null;
    }

    public String getHeaderField(String name) {
        // Answered before the map is touched, so this lookup never builds the headers, and
        // getHeaderFields does not list this name.
        if (MAGIC_HEADER.equals(name)) {
            return "true"; //$NON-NLS-1$
        }

        if (responseHeaders == null) {
            initializeResponseHeaders();
        }
        assert (responseHeaders != null);

        // Lookup is case-sensitive on a plain map, so "content-type" returns null. This check also
        // avoids calling get(0) on a missing list.
        if (!responseHeaders.containsKey(name)) {
            return null;
        }

        // return the first value
        List<String> theList = responseHeaders.get(name);
        // Every list built in initializeResponseHeaders holds exactly one value.
        return theList.get(0);
    }

    /**
     * Returns the live field, not a copy, so changes a caller makes show up in later
     * getHeaderField calls.
     */
    public Map<String, List<String>> getHeaderFields() {
        if (responseHeaders == null) {
            initializeResponseHeaders();
        }
        assert (responseHeaders != null);
        return responseHeaders;
    }

    /**
     * Builds the page once. For example, code 403 with a null message gives "<HTML><TITLE>403 -
     * Forbidden</TITLE><BODY><h1>403 Forbidden</h1></BODY></HTML>".
     */
    public InputStream getErrorStream() {
        if (errorStream != null) {
            return errorStream;
        }

        try {

            StringBuffer buff = new StringBuffer();

            // Create a minimal error message
            buff.append("<HTML><TITLE>"); //$NON-NLS-1$
            // Neither response call throws here, but both declare IOException, which is why the
            // catch below exists.
            buff.append(getResponseCode());
            buff.append(" - "); //$NON-NLS-1$
            buff.append(getResponseMessage());
            buff.append("</TITLE><BODY><h1>"); //$NON-NLS-1$
            buff.append(responseCode);
            buff.append(' ');

            if (msg != null) {
                // Only the caller's message is escaped; the title always uses the status text from
                // the table.
                buff.append(encodeDataString(msg));
            } else {
                buff.append(getResponseMessage());
            }

            buff.append("</h1></BODY></HTML>"); //$NON-NLS-1$

            byte[] bytes = stringToByteArray(buff.toString());
            // Cached so later calls skip the rebuild.
            errorStream = new ByteArrayInputStream(bytes);
        } catch (IOException ioe) {
            return null;
        }

        return errorStream;
    }

    /**
     * Every response code throws: 404 and 410 throw FileNotFoundException and all others, 200
     * included, throw IOException. The page can only be read through getErrorStream.
     */
    public InputStream getInputStream() throws IOException {
        int rc = getResponseCode();
        if ((HttpURLConnection.HTTP_NOT_FOUND == rc) || (HttpURLConnection.HTTP_GONE == rc)) {
            throw new FileNotFoundException(url.toString());
        }
        throw new IOException("Server returned HTTP response code: " + rc + " for URL: " + url); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Synchronized so that two first calls cannot create two separate discard streams.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            outputStream = new NullOutputStream();
        }

        return outputStream;
    }

    public int getResponseCode() throws IOException {
        return responseCode;
    }

    /**
     * Looked up once and kept in the inherited field; a code missing from the table gives
     * "Unknown".
     */
    public String getResponseMessage() throws IOException {
        if (responseMessage == null) {
            responseMessage = StatusMessage.get(responseCode);
        }
        return responseMessage;
    }

    /**
     * This method forces other string formatters to be reencoded by this method. For example, the text passed to subclasses of HttpServletResponse.sendError()
     * should have all characters encoded by this method to prevent cross site scripting.
     * 
     * @param iString
     *            source String to encode
     * @return the encoded String
     */
    private String encodeDataString(String iString) {

        boolean loggable = LOGGER.isLoggable(LOG_LEVEL);
        if (loggable) LOGGER.entering(LOG_CLASS, "encodeDataString(iString)", new Object[] { iString }); //$NON-NLS-1$

        if (iString == null) {
            if (loggable) LOGGER.log(LOG_LEVEL, "input string is null"); //$NON-NLS-1$
            if (loggable) LOGGER.exiting(LOG_CLASS, "encodeDataString(iString)"); //$NON-NLS-1$
            return ""; //$NON-NLS-1$
        }

        int iStringLength = iString.length();
        if (iStringLength < 1) {
            if (loggable) LOGGER.log(LOG_LEVEL, "input string length invalid [{0}]", Integer.valueOf(iStringLength)); //$NON-NLS-1$
            if (loggable) LOGGER.exiting(LOG_CLASS, "encodeDataString(iString)", iString); //$NON-NLS-1$
            return iString;
        }

        // Twice the input length is only a starting size; the buffer grows when a long replacement
        // such as "&quot;" is needed.
        StringBuffer encodedStringBuffer = new StringBuffer(iString.length() * 2);

        // Each of the ten listed characters becomes a character reference, and all others are
        // copied unchanged. For example, "a<b&(c)" becomes "a&lt;b&amp;&#40;c&#41;".
        for (int i = 0; i < iStringLength; i++) {
            // break string into characters
            char ch = iString.charAt(i);
            // If the character is a special character
            // append the escaped form of that character
            // into "encodedStringBuffer"
            switch (ch) {
            case '&':
                encodedStringBuffer.append("&amp;");//$NON-NLS-1$
                break;
            case '%':
                encodedStringBuffer.append("&#37;");//$NON-NLS-1$
                break;
            case ';':
                encodedStringBuffer.append("&#59;");//$NON-NLS-1$
                break;
            case '<':
                encodedStringBuffer.append("&lt;");//$NON-NLS-1$
                break;
            case '>':
                encodedStringBuffer.append("&gt;");//$NON-NLS-1$
                break;
            case '(':
                encodedStringBuffer.append("&#40;");//$NON-NLS-1$
                break;
            case ')':
                encodedStringBuffer.append("&#41;");//$NON-NLS-1$
                break;
            case '\'':
                encodedStringBuffer.append("&#39;");//$NON-NLS-1$
                break;
            case '\"':
                encodedStringBuffer.append("&quot;");//$NON-NLS-1$
                break;
            case '+':
                encodedStringBuffer.append("&#43;");//$NON-NLS-1$
                break;
            default:
                encodedStringBuffer.append(iString.charAt(i));
            }
        }

        String encodedString = encodedStringBuffer.toString();
        if (loggable) LOGGER.exiting(LOG_CLASS, "encodeDataString(iString)", encodedString); //$NON-NLS-1$
        return encodedString;

    }

    /**
     * Utility class from the http spec to provide status message strings from status codes
     */
    protected static class StatusMessage {
        public int status;
        public String message;

        /**
         * Linear scan returning the first matching code. Codes not in the table, such as 306 or
         * 418, give "Unknown".
         */
        static public String get(int iStatus) {
            for (int i = 0; i < messages.length; i++) {
                if (iStatus == messages[i].status) {
                    return messages[i].message;
                }
            }
            return "Unknown"; //$NON-NLS-1$
        }

        public StatusMessage(int iStatus, String iMsg) {
            status = iStatus;
            message = iMsg;
        }

        /**
         * get does not depend on the order of entries, and each code appears only once, so the
         * first match is the only match.
         */
        static private StatusMessage[] messages = { new StatusMessage(100, "Continue"), //$NON-NLS-1$
                new StatusMessage(101, "Switching Protocols"), //$NON-NLS-1$
                new StatusMessage(200, "OK"), //$NON-NLS-1$
                new StatusMessage(201, "Created"), //$NON-NLS-1$
                new StatusMessage(202, "Accepted"), //$NON-NLS-1$
                new StatusMessage(203, "Non-Authoritative Information"), //$NON-NLS-1$
                new StatusMessage(204, "No Content"), //$NON-NLS-1$
                new StatusMessage(205, "Reset Content"), //$NON-NLS-1$
                new StatusMessage(206, "Partial Content"), //$NON-NLS-1$
                new StatusMessage(300, "Multiple Choices"), //$NON-NLS-1$
                new StatusMessage(301, "Moved Perminantly"), //$NON-NLS-1$
                new StatusMessage(302, "Found"), //$NON-NLS-1$
                new StatusMessage(303, "See Other"), //$NON-NLS-1$
                new StatusMessage(304, "Not Modified"), //$NON-NLS-1$
                new StatusMessage(305, "Use Proxy"), //$NON-NLS-1$
                new StatusMessage(307, "Temporary Redirect"), //$NON-NLS-1$
                new StatusMessage(400, "Bad Request"), //$NON-NLS-1$
                new StatusMessage(401, "Unauthorized"), //$NON-NLS-1$
                new StatusMessage(402, "Payment Required"), //$NON-NLS-1$
                new StatusMessage(403, "Forbidden"), //$NON-NLS-1$
                new StatusMessage(404, "Not Found"), //$NON-NLS-1$
                new StatusMessage(405, "Method Not Allowed"), //$NON-NLS-1$
                new StatusMessage(406, "Not Acceptable"), //$NON-NLS-1$
                new StatusMessage(407, "Proxy Authentication Required"), //$NON-NLS-1$
                new StatusMessage(408, "Request Timeout"), //$NON-NLS-1$
                new StatusMessage(409, "Conflict"), //$NON-NLS-1$
                new StatusMessage(410, "Gone"), //$NON-NLS-1$
                new StatusMessage(411, "Length Required"), //$NON-NLS-1$
                new StatusMessage(412, "Precondition Failed"), //$NON-NLS-1$
                new StatusMessage(413, "Request Entity Too Large"), //$NON-NLS-1$
                new StatusMessage(414, "Request-URI Too Long"), //$NON-NLS-1$
                new StatusMessage(415, "Unsupported Media Type"), //$NON-NLS-1$
                new StatusMessage(416, "Requested Range Not Satisfiable"), //$NON-NLS-1$
                new StatusMessage(417, "Expectation Failed"), //$NON-NLS-1$
                new StatusMessage(500, "Internal Server Error"), //$NON-NLS-1$
                new StatusMessage(501, "Not Implemented"), //$NON-NLS-1$
                new StatusMessage(502, "Bad Gateway"), //$NON-NLS-1$
                new StatusMessage(503, "Service Unavailable"), //$NON-NLS-1$
                new StatusMessage(504, "Gateway Timeout"), //$NON-NLS-1$
                new StatusMessage(505, "Http Version Not Supported") //$NON-NLS-1$
        };

    }

}
