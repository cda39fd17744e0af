/*
 * Uses the service home that the host's extension registry creates, started once for the class.
 * The tests cover lookup by id, the configured mapping paths, fetching through both a mapping
 * service and the default one, and the mapping URL. One test adds and removes a filter factory
 * extension at run time, then polls until the chain built for /proxy starts with the filter it
 * expects.
 */
package com.ibm.mm.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.mashups.proxy.AjaxProxyServiceHome;
import com.ibm.mashups.proxy.MappingURLProvider;
import com.ibm.mm.proxy.connection.filter.MappingFilter;
import com.ibm.mm.proxy.connection.filter.RemoteFilter;
import com.ibm.mm.proxy.extension.StandaloneHost;
import com.ibm.mm.proxy.extension.util.Helper;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.junit.BeforeClass;
import org.junit.Test;

/** The service home, as the host's registry creates it. */
public class ServiceHomeTest {
    static IExtensionRegistry registry;
    static AjaxProxyServiceHome home;

    @BeforeClass
    public static void startHost() {
        // The registry is kept so a test can add and remove contributions later.
        registry = StandaloneHost.startRegistry();
        home = Helper.getDefaultAjaxProxyServiceHome();
    }

    @Test
    public void homeIsFoundByIdAndUnknownIdGivesNone() {
        assertTrue(home instanceof DefaultAjaxProxyServiceHome);
        // The home is also found by its extension id; an unknown id gives null.
        assertTrue(Helper.getAjaxProxyServiceHome("com.ibm.mm.proxy.common.defaultAjaxProxyServiceHome") instanceof DefaultAjaxProxyServiceHome);
        assertNull(Helper.getAjaxProxyServiceHome("com.ibm.mm.proxy.common.noSuchHome"));
    }

    @Test
    public void mappingPathsAreTheConfiguredOnes() throws Exception {
        // The default mapping is listed beside the configured ones.
        assertEquals(new HashSet<String>(Arrays.asList("/com.ibm.mashups.proxy.defaultmapping", "/proxy", "/nourl", "/denied",
                "/passthru", "/passthru-auth")), home.getMappingPaths());
    }

    @Test
    public void allowedUrlIsFetchedForMappingAndDefaultService() throws Exception {
        try (Backend backend = new Backend(Backend.answer(200, "text/plain", "hello", "X-Backend", "yes"))) {
            // A named mapping's service and the default service both fetch, so the backend counts
            // two requests.
            for (HttpURLConnection conn : new HttpURLConnection[] {
                    home.getAjaxProxyService("/proxy").createConnection(new URL(backend.url("/get/a"))),
                    home.getAjaxProxyService().createConnection(new URL(backend.url("/get/b"))) }) {
                assertEquals(200, conn.getResponseCode());
                assertEquals("yes", conn.getHeaderField("X-Backend"));
                assertEquals("hello", Backend.body(conn));
                conn.disconnect();
            }
            assertEquals(2, backend.requests.get());
        }
    }

    @Test
    public void mappingUrlIsNullWhenEmpty() throws Exception {
        // /nourl has an empty URL configured, which comes back as null.
        assertEquals("http://www.example.com/", ((MappingURLProvider) home.getAjaxProxyService("/proxy")).getMappingURL());
        assertNull(((MappingURLProvider) home.getAjaxProxyService("/nourl")).getMappingURL());
    }

    @Test
    public void filterFactoryAddedAndRemovedAtRunTimeIsPickedUp() throws Exception {
        String point = "com.ibm.mm.proxy.common.httpURLConnectionFilterFactory";
        // a factory without a valid ordinal is skipped, and the ones after it are loaded
        String pluginXml = "<plugin><extension id=\"remote\" point=\"" + point + "\">"
                + "<factory class=\"com.ibm.mm.proxy.connection.filter.CookieFilterFactory\" ordinal=\"first\"/>"
                + "<factory class=\"com.ibm.mm.proxy.connection.filter.RemoteFilterFactory\" ordinal=\"5\"/>"
                + "</extension></plugin>";
        // The contributor "test.remote" and the extension id "remote" make up
        // "test.remote.remote", the id looked up for removal. The factory with the non-numeric
        // ordinal "first" is skipped, but RemoteFilterFactory after it is still loaded.
        registry.addContribution(new ByteArrayInputStream(pluginXml.getBytes(StandardCharsets.UTF_8)),
                ContributorFactorySimple.createContributor("test.remote"), false, "test", null, StandaloneHost.MASTER_TOKEN);
        try (Backend backend = new Backend(Backend.answer(200, "text/plain", "hello"))) {
            URL url = new URL(backend.url("/get/a"));
            HttpURLConnection conn = awaitHead(url, RemoteFilter.class);
            assertEquals("hello", Backend.body(conn));
            conn.disconnect();

            IExtension extension = registry.getExtension(point, "test.remote.remote");
            // Removing the extension is expected to put MappingFilter back at the head of the
            // chain.
            registry.removeExtension(extension, StandaloneHost.MASTER_TOKEN);
            conn = awaitHead(url, MappingFilter.class);
            assertEquals("hello", Backend.body(conn));
            conn.disconnect();
        }
    }

    /** The registry tells its listeners on a thread of its own: waits for the chain to change. */
    private static HttpURLConnection awaitHead(URL url, Class<?> head) throws Exception {
        // Up to 100 tries 50ms apart, about five seconds; an exception while the chain reloads
        // counts as one more try.
        for (int i = 0; i < 100; i++) {
            try {
                HttpURLConnection conn = home.getAjaxProxyService("/proxy").createConnection(url);
                if (head.isInstance(conn)) {
                    return conn;
                }
            } catch (Exception e) {
                // the chain is being reloaded
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the chain does not start with " + head.getSimpleName());
    }
}
