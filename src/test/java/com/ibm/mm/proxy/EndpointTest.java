/*
 * Exercises the endpoint filter through Backend.open, so the registry's default service home and
 * the mappings /proxy, /passthru and /passthru-auth apply. The tests map endpoint failures to
 * statuses: a refused connection or untrusted certificate to 502, a connect timeout to 504 after a
 * retry, and exhausted connection limits to 503. Further tests check that passthru mappings send
 * requests, and only their own credentials, to the proxy on PASSTHRU_PORT.
 */
package com.ibm.mm.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/** The endpoint filter, with the root meta-data of the test configuration. */
public class EndpointTest {
    /** The passthru proxy port of the mapping /passthru in the test configuration. */
    static final int PASSTHRU_PORT = 38181;

    @Test
    public void refusedConnectionGivesBadGateway() throws Exception {
        int port;
        // Binding a free port and closing it right away leaves a port where nothing listens, so
        // the proxy's connect is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        HttpURLConnection conn = Backend.open("/proxy", "http://127.0.0.1:" + port + "/get/a");
        assertEquals(502, conn.getResponseCode());
        assertTrue(Backend.body(conn).contains("The connection was refused by the target host"));
        conn.disconnect();
    }

    @Test
    public void connectionThatFailsUncheckedReleasesItsLease() throws Exception {
        // twice: the lease of the first is released, so the host's one connection is free again
        for (int i = 0; i < 2; i++) {
            try {
                // Port 99999 is above 65535, so opening the connection throws
                // IllegalArgumentException instead of yielding an error page; fail is reached only
                // if no exception comes.
                Backend.open("/proxy", "http://127.0.0.1:99999/get/a").getResponseCode();
                fail("connected to port 99999");
            } catch (IllegalArgumentException e) {
                // the port is out of range
            }
        }
    }

    @Test
    public void connectTimeoutIsRetriedThenGivesGatewayTimeout() throws Exception {
        // A backlog of one with two sockets already connected and never accepted is meant to leave
        // further connects hanging until they time out rather than being refused.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                Socket first = new Socket("127.0.0.1", full.getLocalPort());
                Socket second = new Socket("127.0.0.1", full.getLocalPort())) {
            long start = System.currentTimeMillis();
            HttpURLConnection conn = Backend.open("/proxy", "http://127.0.0.1:" + full.getLocalPort() + "/get/a");
            assertEquals(504, conn.getResponseCode());
            // The apostrophe arrives HTML-escaped in the error page; 300ms is the connect timeout
            // the message reports.
            assertTrue(Backend.body(conn).contains("didn&#39;t answer within 300ms"));
            // Two attempts of 300ms each, the first and its retry, take at least 600ms in total.
            assertTrue(System.currentTimeMillis() - start >= 2 * 300);
            conn.disconnect();
        }
    }

    @Test
    public void connectionsPerHostAndInTotalAreLimited() throws Exception {
        try (Backend one = new Backend(Backend.answer(200, "text/plain", "1"));
                Backend two = new Backend(Backend.answer(200, "text/plain", "2"));
                Backend three = new Backend(Backend.answer(200, "text/plain", "3"))) {
            HttpURLConnection first = Backend.open("/proxy", one.url("/get/a"));
            // connect() takes the lease of host one and holds it until disconnect.
            first.connect();
            HttpURLConnection sameHost = Backend.open("/proxy", one.url("/get/b"));
            // A second connection to the same host while the first is open is refused with 503, so
            // one connection per host is allowed.
            assertEquals(503, sameHost.getResponseCode());
            sameHost.disconnect();

            HttpURLConnection second = Backend.open("/proxy", two.url("/get/a"));
            second.connect();
            // Hosts one and two each hold a lease, so host three exceeds the total of two.
            HttpURLConnection beyondTotal = Backend.open("/proxy", three.url("/get/a"));
            assertEquals(503, beyondTotal.getResponseCode());
            beyondTotal.disconnect();

            // The open connection still reads its body after the refused ones were disconnected.
            assertEquals("1", Backend.body(first));
            first.disconnect();
            second.disconnect();
            // Disconnecting both returns their leases, so host one accepts a connection again.
            HttpURLConnection released = Backend.open("/proxy", one.url("/get/c"));
            assertEquals("1", Backend.body(released));
            released.disconnect();
        }
    }

    @Test
    public void passthruProxyOfTheMappingGetsTheRequest() throws Exception {
        try (Backend target = new Backend(Backend.answer(200, "text/plain", "direct"));
                Backend passthru = new Backend(PASSTHRU_PORT, Backend.answer(200, "text/plain", "via proxy"))) {
            HttpURLConnection conn = Backend.open("/passthru", target.url("/get/a"));
            assertEquals("via proxy", Backend.body(conn));
            conn.disconnect();
            // The passthru proxy sees the full target URL as its request URI, and the target gets
            // no request at all.
            assertEquals(target.url("/get/a"), passthru.lastUri);
            assertEquals(0, target.requests.get());
        }
    }

    @Test
    public void passthruCredentialsGoOnlyToTheProxyOfTheirMapping() throws Exception {
        try (Backend target = new Backend(Backend.answer(200, "text/plain", "direct"));
                Backend passthru = new Backend(PASSTHRU_PORT, exchange -> {
                    String credentials = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
                    if (credentials == null) {
                        Backend.answer(407, "text/plain", "who?", "Proxy-Authenticate", "Basic realm=\"p\"").handle(exchange);
                    } else {
                        Backend.answer(200, "text/plain", credentials).handle(exchange);
                    }
                })) {
            HttpURLConnection conn = Backend.open("/passthru-auth", target.url("/get/a"));
            // The credentials configured for /passthru-auth arrive Base64-encoded after "Basic ".
            assertEquals("Basic " + Base64.getEncoder().encodeToString("anna:secret".getBytes()), Backend.body(conn));
            conn.disconnect();

            conn = Backend.open("/passthru", target.url("/get/b"));
            // /passthru sends no credentials, so its 407 reaches the client as 404.
            assertEquals(404, conn.getResponseCode());
            conn.disconnect();
            // The last request the proxy saw carries no credentials, so those of /passthru-auth
            // stay with their mapping.
            assertNull(passthru.lastHeaders.getFirst("Proxy-Authorization"));
        }
    }

    @Test
    public void selfSignedCertificateIsTrustedOnlyWhereTheMetaDataSaysSo() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The server's key and certificate come from a PKCS12 resource on the test class path.
        try (InputStream in = EndpointTest.class.getResourceAsStream("/backend.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source leave the JDK defaults; only the server's key
        // managers are set.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend.answer(200, "text/plain", "secret"));
        server.start();
        try {
            String base = "https://127.0.0.1:" + server.getAddress().getPort();
            // The meta-data trusts the self-signed certificate for "/trusted" paths, so the body
            // arrives.
            HttpURLConnection conn = Backend.open("/proxy", base + "/trusted/a");
            assertEquals("secret", Backend.body(conn));
            conn.disconnect();

            // The same server under "/untrusted" is refused with 502.
            conn = Backend.open("/proxy", base + "/untrusted/a");
            assertEquals(502, conn.getResponseCode());
            assertTrue(Backend.body(conn).contains("The SSL certificate of the target host is not trusted."));
            conn.disconnect();
        } finally {
            // This server is not a Backend, so it is stopped in finally by hand.
            server.stop(0);
        }
    }
}
