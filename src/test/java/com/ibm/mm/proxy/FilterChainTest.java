/*
 * Checks each rule of the filter chain the plug-in registers, through Backend.open and the
 * policies of the /proxy mapping, whose rules differ by path prefix (/get, /auth, /xhr, /fwd,
 * /none). Requests refused before connecting leave the backend's request count at zero. Rules
 * applied to the response show up in the status, headers and body the client gets. fetch covers
 * the case where only the final status and body matter.
 */
package com.ibm.mm.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;

import java.net.HttpURLConnection;
import java.util.Arrays;

import org.junit.Test;

/** The rules of the filters, through the chain the plug-in registers. */
public class FilterChainTest {
    /** Fetches the path from a backend answering with the handler; returns the proxy's status and body. */
    static String fetch(String mappingPath, String path, HttpHandler handler) throws Exception {
        // Each fetch starts and closes its own backend.
        try (Backend backend = new Backend(handler)) {
            HttpURLConnection conn = Backend.open(mappingPath, backend.url(path));
            // Status and body are joined by one space, such as "403 <HTML>...".
            String result = conn.getResponseCode() + " " + Backend.body(conn);
            conn.disconnect();
            return result;
        }
    }

    @Test
    public void unknownMappingPathIsForbidden() throws Exception {
        try (Backend backend = new Backend(Backend.answer(200, "text/plain", "hello"))) {
            // "/unknown" is no mapping path, so the request is refused before any connection.
            HttpURLConnection conn = Backend.open("/unknown", backend.url("/get/a"));
            assertEquals(403, conn.getResponseCode());
            assertTrue(Backend.body(conn).contains("No mapping is configured"));
            assertEquals(0, backend.requests.get());
        }
    }

    @Test
    public void policyRulesRefuseUrlMethodAndMimeType() throws Exception {
        try (Backend backend = new Backend(Backend.answer(200, "text/plain", "hello"))) {
            // "/none/a" matches no policy URL.
            HttpURLConnection conn = Backend.open("/proxy", backend.url("/none/a"));
            assertEquals(403, conn.getResponseCode());
            assertTrue(Backend.body(conn).contains("is not allowed by the proxy configuration"));

            conn = Backend.open("/proxy", backend.url("/get/a"));
            // The method is set before getResponseCode, the first call that connects.
            conn.setRequestMethod("POST");
            assertEquals(403, conn.getResponseCode());
            assertTrue(Backend.body(conn).contains("The method POST is not allowed"));
            assertEquals(0, backend.requests.get());
        }
        // The backend is contacted here, but application/json is not an allowed MIME type, so the
        // proxy swaps in its own 403 page.
        assertEquals("403 <HTML><TITLE>403 - Forbidden</TITLE><BODY><h1>403 The MIME type of the response is not allowed.</h1></BODY></HTML>",
                fetch("/proxy", "/get/a", Backend.answer(200, "application/json", "{}")));
    }

    @Test
    public void hopByHopResponseHeadersAreRemoved() throws Exception {
        // Keep-Alive is a hop-by-hop header and goes; X-Backend is an ordinary one and passes.
        try (Backend backend = new Backend(Backend.answer(200, "text/plain", "hello", "Keep-Alive", "timeout=5", "X-Backend", "yes"))) {
            HttpURLConnection conn = Backend.open("/proxy", backend.url("/get/a"));
            assertEquals(200, conn.getResponseCode());
            assertEquals("yes", conn.getHeaderField("X-Backend"));
            assertNull(conn.getHeaderField("Keep-Alive"));
            // Backend.answer sends a non-empty body with length 0, so the JDK server uses chunked
            // encoding; that header must not reach the client.
            assertNull(conn.getHeaderField("Transfer-Encoding"));
            assertEquals("hello", Backend.body(conn));
            conn.disconnect();
        }
    }

    @Test
    public void requestHeadersAndCookiesAreFilteredByThePolicy() throws Exception {
        try (Backend backend = new Backend(Backend.answer(200, "text/plain", "hello", "Set-Cookie", "JSESSIONID=1; Path=/",
                "Set-Cookie", "tracker=2"))) {
            // The /get policy passes X-Allowed-Too and JSESSIONID, and drops X-Secret,
            // Authorization and the tracker cookie.
            HttpURLConnection conn = Backend.open("/proxy", backend.url("/get/a"));
            conn.setRequestProperty("X-Allowed-Too", "a");
            conn.setRequestProperty("X-Secret", "b");
            conn.setRequestProperty("Authorization", "Basic dTpw");
            conn.setRequestProperty("Cookie", "JSESSIONID=1; tracker=2");
            assertEquals(200, conn.getResponseCode());
            // Only the JSESSIONID Set-Cookie of the two comes back.
            assertEquals(Arrays.asList("JSESSIONID=1; Path=/"), conn.getHeaderFields().get("Set-Cookie"));
            conn.disconnect();
            // The backend's recorded headers show what the proxy sent out.
            assertEquals("a", backend.lastHeaders.getFirst("X-Allowed-Too"));
            assertNull(backend.lastHeaders.getFirst("X-Secret"));
            assertNull(backend.lastHeaders.getFirst("Authorization"));
            assertEquals("JSESSIONID=1", backend.lastHeaders.getFirst("Cookie"));

            // The /auth policy passes Authorization but lets no cookie through.
            conn = Backend.open("/proxy", backend.url("/auth/a"));
            conn.setRequestProperty("Authorization", "Basic dTpw");
            conn.setRequestProperty("Cookie", "tracker=2");
            assertEquals(200, conn.getResponseCode());
            conn.disconnect();
            assertEquals("Basic dTpw", backend.lastHeaders.getFirst("Authorization"));
            assertNull(backend.lastHeaders.getFirst("Cookie"));
        }
    }

    @Test
    public void basicChallengesGetTheHostInTheRealmAndXhrTheirScheme() throws Exception {
        try (Backend backend = new Backend(Backend.answer(401, "text/plain", "login", "WWW-Authenticate", "Basic realm=\"r\""))) {
            String realm = "realm=\"r@127.0.0.1:" + backend.server.getAddress().getPort() + "\"";
            HttpURLConnection conn = Backend.open("/proxy", backend.url("/auth/a"));
            assertEquals(401, conn.getResponseCode());
            assertEquals("Basic " + realm, conn.getHeaderField("WWW-Authenticate"));
            conn.disconnect();

            conn = Backend.open("/proxy", backend.url("/auth/a"));
            // The X-IBM-XHR header turns the scheme into XHRBasic.
            conn.setRequestProperty("X-IBM-XHR", "true");
            assertEquals("XHRBasic " + realm, conn.getHeaderField("WWW-Authenticate"));
            conn.disconnect();

            // The /xhr policy gives XHRBasic even without that header.
            conn = Backend.open("/proxy", backend.url("/xhr/a"));
            assertEquals("XHRBasic " + realm, conn.getHeaderField("WWW-Authenticate"));
            conn.disconnect();
        }
    }

    @Test
    public void remoteErrorsAreMaskedUnlessForwarded() throws Exception {
        try (Backend backend = new Backend(Backend.answer(500, "text/plain", "boom", "X-Backend", "yes"))) {
            // twice: the masked remote connection is released, so the host's one connection is free again
            for (int i = 0; i < 2; i++) {
                // A masked 500 becomes a plain 404 page, and the backend's headers are dropped
                // too.
                HttpURLConnection conn = Backend.open("/proxy", backend.url("/get/a"));
                assertNull(conn.getHeaderField("X-Backend"));
                assertEquals(404, conn.getResponseCode());
                assertEquals("<HTML><TITLE>404 - Not Found</TITLE><BODY><h1>404 Not Found</h1></BODY></HTML>", Backend.body(conn));
                conn.disconnect();
            }
            // The /fwd policy forwards the remote error with its status, headers and body.
            HttpURLConnection conn = Backend.open("/proxy", backend.url("/fwd/a"));
            assertEquals("yes", conn.getHeaderField("X-Backend"));
            assertEquals(500, conn.getResponseCode());
            assertEquals("boom", Backend.body(conn));
            conn.disconnect();
        }
        // A 401 on /get comes back as 403.
        assertTrue(fetch("/proxy", "/get/a", Backend.answer(401, "text/plain", "login")).startsWith("403 "));
    }

    @Test
    public void targetIpRulesAndUnknownHostsAreRefused() throws Exception {
        try (Backend backend = new Backend(Backend.answer(200, "text/plain", "hello"))) {
            HttpURLConnection conn = Backend.open("/denied", backend.url("/get/a"));
            assertEquals(403, conn.getResponseCode());
            assertTrue(Backend.body(conn).contains("The IP address of the target host is not allowed."));
            assertEquals(0, backend.requests.get());
        }
        // The .invalid top-level domain never resolves, so the host is unknown and the answer is
        // 400.
        HttpURLConnection conn = Backend.open("/proxy", "http://no-such-host.invalid/a");
        assertEquals(400, conn.getResponseCode());
        assertTrue(Backend.body(conn).contains("The target host name is unknown."));
    }
}
