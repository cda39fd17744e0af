/*
 * Checks that normalize lowercases scheme and host, drops the default port, resolves dot segments,
 * percent-encodes ~, + and =, and adds = to a bare parameter.
 */
package com.ibm.mm.proxy.util;

import static org.junit.Assert.assertEquals;

import java.net.URISyntaxException;

import org.junit.Test;

/** URI normalisation. */
public class URINormalizerTest {

    @Test
    public void schemeHostPortPathAndQueryAreNormalized() throws Exception {
        assertEquals("http://example.com/a/c?q=%7E&x=", URINormalizer.normalize("HTTP://Example.COM:80/a/b/../c?q=~&x"));
        assertEquals("https://example.com:8443/a/", URINormalizer.normalize("https://example.com:8443/a/./"));
        assertEquals("http://example.com/a%20b/c%2Bd?data=YQ%3D%3D", URINormalizer.normalize("http://example.com/a%20b/c+d?data=YQ=="));
    }

    @Test(expected = URISyntaxException.class)
    public void textThatIsNoUriIsRefused() throws Exception {
        // The space in the host makes normalize throw URISyntaxException.
        URINormalizer.normalize("http://exa mple.com/");
    }
}
