/*
 * Checks a connection that carries a made-up error response instead of a fetched one. The
 * constructor takes a URL, a status code and an optional message, and the test reads the status
 * line, headers, code, reason phrase and HTML error page back from it. A 404 must make
 * getInputStream throw FileNotFoundException, while a 503 must throw a plain IOException with the
 * message HttpURLConnection gives.
 */
package com.ibm.mm.proxy.connection.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import org.junit.Test;

/** The error response a filter sets. */
public class EndpointConnectionTest {

    @Test
    public void errorResponseHasStatusHeadersAndAnEscapedErrorPage() throws Exception {
        EndpointConnection conn = new EndpointConnection(new URL("http://example.com/a"), 404, "<b>x</b> & 'y'");
        // Index 0 holds the status line, which has no key, so keyed header fields start at index
        // 1.
        assertEquals("HTTP/1.1 404 Not Found", conn.getHeaderField(0));
        assertNull(conn.getHeaderFieldKey(0));
        assertEquals("Content-Type", conn.getHeaderFieldKey(1));
        assertEquals("text/html;charset=utf-8", conn.getHeaderField("Content-Type"));
        assertEquals("true", conn.getHeaderField(EndpointConnection.MAGIC_HEADER));
        assertEquals(404, conn.getResponseCode());
        assertEquals("Not Found", conn.getResponseMessage());
        // The message is HTML-escaped before it goes into the h1, so <, >, & and the single quote
        // come out as entities.
        assertEquals("<HTML><TITLE>404 - Not Found</TITLE><BODY><h1>404 &lt;b&gt;x&lt;/b&gt; &amp; &#39;y&#39;</h1></BODY></HTML>",
                new String(conn.getErrorStream().readAllBytes(), "UTF-8"));
        try {
            conn.getInputStream();
            fail();
        } catch (FileNotFoundException e) {
            // a 404 body is read from the error stream
        }
    }

    @Test
    public void otherErrorsHaveTheStatusMessageAsPageAndThrowOnInput() throws Exception {
        EndpointConnection conn = new EndpointConnection(new URL("http://example.com/a"), 503, null);
        // With a null message the page repeats the reason phrase after the code.
        assertEquals("<HTML><TITLE>503 - Service Unavailable</TITLE><BODY><h1>503 Service Unavailable</h1></BODY></HTML>",
                new String(conn.getErrorStream().readAllBytes(), "UTF-8"));
        try {
            conn.getInputStream();
            fail();
        } catch (FileNotFoundException e) {
            fail("503 is no missing file");
        } catch (IOException e) {
            // The message names both the code and the URL given to the constructor.
            assertEquals("Server returned HTTP response code: 503 for URL: http://example.com/a", e.getMessage());
        }
    }
}
