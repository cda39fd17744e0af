package com.ibm.mm.proxy;

import com.ibm.mm.proxy.extension.StandaloneHost;
import com.ibm.mm.proxy.extension.util.Helper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A loopback HTTP server of the tests: answers with the handler given and keeps the headers and
 * URI of the last request. Its static methods open connections through the proxy.
 */
public class Backend implements AutoCloseable {
    public final HttpServer server;
    public final AtomicInteger requests = new AtomicInteger();
    public volatile Headers lastHeaders;
    public volatile String lastUri;

    public Backend(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port; url reads it back.
        this(0, handler);
    }

    public Backend(int port, HttpHandler handler) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // The count rises before the handler runs, so a request counts even if the handler
            // fails.
            requests.incrementAndGet();
            // These fields are volatile because they are written on the server's thread and read
            // by the test thread.
            lastHeaders = exchange.getRequestHeaders();
            lastUri = exchange.getRequestURI().toString();
            handler.handle(exchange);
        });
        server.start();
    }

    /** A handler answering with the status, content type, body and further headers (name, value, ...). */
    public static HttpHandler answer(int status, String contentType, String body, String... headers) {
        return exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The headers come in name, value pairs; an odd count throws on the last name.
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // -1 sends no body. 0 sends a chunked body of any length, so every non-empty answer
            // has Transfer-Encoding: chunked.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** The body of the response, or of the error page. */
    public static String body(HttpURLConnection conn) throws IOException {
        // At 400 and above getInputStream throws, so the body is read from the error stream.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A connection through the proxy, from the default service home of the host's registry. */
    public static HttpURLConnection open(String mappingPath, String url) throws Exception {
        StandaloneHost.startRegistry();
        return Helper.getDefaultAjaxProxyServiceHome().getAjaxProxyService(mappingPath).createConnection(new URL(url));
    }
}
