package com.ibm.mashups.proxy.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.ProxyConfigParser;
import com.ibm.mm.proxy.Backend;
import com.ibm.mm.proxy.connection.ConnectionChainFactory;
import com.ibm.mm.proxy.connection.filter.BasicPolicyValidationFilterFactory;
import com.ibm.mm.proxy.connection.filter.MappingFilterFactory;
import com.ibm.mm.proxy.connection.filter.RemoteFilterFactory;
import com.ibm.mm.proxy.connection.filter.ResponseCodeValidationFilterFactory;
import com.ibm.mm.proxy.parser.DefaultProxyConfigParserFactory;
import com.ibm.mm.proxy.util.ContextImpl;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/** The rules of the filter base: implicit connect, and errors set in the middle of the chain. */
public class HttpURLConnectionFilterTest {

    /**
     * Policy validation is the middle filter unless a test passes its own factory.
     */
    static HttpURLConnection chain(String mappingPath, String url) throws Exception {
        return chain(mappingPath, url, new BasicPolicyValidationFilterFactory());
    }

    /** A chain of MappingFilter, the given filter and RemoteFilter. */
    static HttpURLConnection chain(String mappingPath, String url, HttpURLConnectionFilterFactory middle) throws Exception {
        // A fresh parser and configuration per chain, so no test sees state another one left
        // behind.
        ProxyConfigParser parser = DefaultProxyConfigParserFactory.SINGLETON.newParser();
        parser.parse(new StreamSource(new StringReader(
                "<p:proxy-rules xmlns:p=\"http://www.ibm.com/xmlns/prod/sw/ajax/proxy-config/1.2\">"
                + "<p:mapping contextpath=\"/m\"/>"
                + "<p:policy url=\"http://127.0.0.1:*/ok/*\"><p:actions><p:method>GET</p:method></p:actions></p:policy>"
                + "</p:proxy-rules>")));
        AjaxProxyConfiguration config = parser.getConfig();
        // The mapping path in the context must be one the configuration knows; "/other" is not, so
        // MappingFilter refuses. Factories run in list order and createChain returns the first
        // filter's connection.
        return new ConnectionChainFactory(new ContextImpl(mappingPath, new HashMap<String, Object>()), config,
                Arrays.<HttpURLConnectionFilterFactory>asList(new MappingFilterFactory(),
                        middle, new RemoteFilterFactory())).createChain(new URL(url));
    }

    @Test
    public void responseReadWithoutConnectRunsTheConnectChecks() throws Exception {
        try (Backend backend = new Backend(Backend.answer(200, "text/plain", "hello"))) {
            // getResponseCode is called without connect(), yet the mapping check still runs and
            // answers 403 while the backend gets no request.
            assertEquals(403, chain("/other", backend.url("/ok/a")).getResponseCode());
            // The content type is that of the proxy's own error page, not the backend's
            // text/plain.
            assertEquals("text/html;charset=utf-8", chain("/other", backend.url("/ok/a")).getHeaderField("Content-Type"));
            assertEquals(0, backend.requests.get());

            // Mapping "/m" and path "/ok/a" match both the mapping and the policy pattern, so
            // reading the stream reaches the backend exactly once.
            HttpURLConnection allowed = chain("/m", backend.url("/ok/a"));
            assertEquals("hello", new String(allowed.getInputStream().readAllBytes()));
            assertEquals(1, backend.requests.get());
        }
    }

    @Test
    public void errorInTheMiddleReachesTheFirstFilterAndCutsOffTheRest() throws Exception {
        try (Backend backend = new Backend(Backend.answer(200, "text/plain", "hello"))) {
            HttpURLConnection conn = chain("/m", backend.url("/refused/a"));
            conn.connect();
            // The error set in the middle is read from the head connection, and the zero request
            // count shows RemoteFilter never connected.
            assertEquals(403, conn.getResponseCode());
            assertEquals("Forbidden", conn.getResponseMessage());
            assertEquals("text/html;charset=utf-8", conn.getContentType());
            assertTrue(Backend.body(conn).contains("is not allowed by the proxy configuration"));
            assertEquals(0, backend.requests.get());
        }
    }

    @Test
    public void unauthorizedWithoutAPolicyIsForbidden() throws Exception {
        try (Backend backend = new Backend(Backend.answer(401, "text/plain", "login"))) {
            // With response code validation in the middle, the request reaches the backend; its
            // 401 becomes 403 because no policy covers "/refused".
            assertEquals(403, chain("/m", backend.url("/refused/a"), new ResponseCodeValidationFilterFactory()).getResponseCode());
        }
    }
}
