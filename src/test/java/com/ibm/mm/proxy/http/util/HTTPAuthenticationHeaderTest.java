/*
 * Parses an authentication challenge into scheme, realm and other parameters, then writes it back
 * after the realm changes.
 */
package com.ibm.mm.proxy.http.util;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

/** The challenge the AuthenticationHeaderFilter rewrites. */
public class HTTPAuthenticationHeaderTest {

    @Test
    public void challengeIsParsedAndWrittenBack() {
        HTTPAuthenticationHeader header = new HTTPAuthenticationHeader("Basic realm=\"x, y\", charset=\"UTF-8\"");
        assertEquals("Basic", header.getScheme());
        assertEquals("x, y", header.getRealm());
        // The realm loses its quotes but other values keep theirs, and the comma inside the quoted
        // realm does not split it.
        assertEquals(Collections.singletonMap("charset", "\"UTF-8\""), header.getParameters());
        header.setRealm("x@host");
        assertEquals("Basic realm=\"x@host\",charset=\"UTF-8\"", header.toString());
        assertEquals("Negotiate", new HTTPAuthenticationHeader("Negotiate").toString());
    }
}
