/*
 * Checks MessageHeader, an ordered list of key and value pairs looked up without regard to case.
 * One test covers how set and add change the list and which value a lookup finds; the other groups
 * values by key while leaving out excluded keys.
 */
package com.ibm.mm.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The header list. */
public class MessageHeaderTest {

    @Test
    public void setReplacesAddAppendsAndTheLastValueIsFound() {
        MessageHeader header = new MessageHeader();
        header.add("Accept", "a");
        header.add("accept", "b");
        header.set("Host", "h1");
        header.set("HOST", "h2");
        for (int i = 0; i < 5; i++) {
            header.add("X-" + i, "" + i);
        }
        assertEquals("b", header.findValue("ACCEPT"));
        assertEquals("h2", header.findValue("host"));
        // getKey finds the first pair whose key matches, here at index 0.
        assertEquals(0, header.getKey("Accept"));
        // Accept, accept and one Host fill indexes 0 to 2, because set replaced Host in place, so
        // X-0 to X-4 sit at 3 to 7.
        assertEquals("X-4", header.getKey(7));
        assertNull(header.findValue("Missing"));
    }

    @Test
    public void headersAreGroupedByKeyWithoutTheExcludedOnes() {
        MessageHeader header = new MessageHeader();
        header.add("Set-Cookie", "a=1");
        header.add("Accept", "x");
        header.add("Set-Cookie", "b=2");
        // A null key holds the status line and is kept as its own group.
        header.add(null, "HTTP/1.1 200 OK");
        Map<String, List<String>> expected = new HashMap<String, List<String>>();
        expected.put("Set-Cookie", Arrays.asList("a=1", "b=2"));
        expected.put(null, Arrays.asList("HTTP/1.1 200 OK"));
        // The exclusion "accept" removes the "Accept" key regardless of case.
        assertEquals(expected, header.getHeaders(new String[] { "accept" }));
        assertEquals(3, header.getHeaders().size());
    }
}
