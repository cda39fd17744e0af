/*
 * Checks IPRule matching for CIDR bit counts, dotted masks, star octets and exact addresses. It
 * also checks IPFilter, in which the last matching rule decides, and the IOException a malformed
 * rule raises in its constructor.
 */
package com.ibm.mm.proxy.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/** IP rules, and the filter in which the last matching rule decides. */
public class IPRuleTest {

    @Test
    public void subnetStarAndExactRulesMatchTheirAddresses() throws IOException {
        IPRule bits = new IPRule("10.1.0.0/20", IPRule.Mode.allow);
        assertTrue(bits.matches("10.1.15.255"));
        assertFalse(bits.matches("10.1.16.0"));
        IPRule mask = new IPRule("192.168.1.0/255.255.255.0", IPRule.Mode.allow);
        assertTrue(mask.matches("192.168.1.77"));
        assertFalse(mask.matches("192.168.2.77"));
        IPRule hostBits = new IPRule("10.1.2.3/24", IPRule.Mode.deny);
        assertTrue(hostBits.matches("10.1.2.99"));
        assertFalse(hostBits.matches("10.1.3.3"));
        IPRule star = new IPRule("10.*.5.*", IPRule.Mode.deny);
        assertTrue(star.matches("10.200.5.1"));
        assertFalse(star.matches("10.200.6.1"));
        IPRule exact = new IPRule("127.0.0.1", IPRule.Mode.deny);
        assertTrue(exact.matches("127.0.0.1"));
        assertFalse(exact.matches("127.0.0.2"));
    }

    @Test
    public void lastMatchingRuleDecidesAndNoRuleAllows() throws IOException {
        IPFilter filter = new IPFilter();
        // An empty filter allows any address.
        assertTrue(filter.allowed("10.0.0.1"));
        filter.add("10.*.*.*", IPRule.Mode.deny);
        filter.add("10.0.0.0/24", IPRule.Mode.allow);
        assertTrue(filter.allowed("10.0.0.1"));
        assertFalse(filter.allowed("10.0.1.1"));
        assertFalse(filter.allowed("172.16.0.1", false));
    }

    @Test
    public void malformedRulesAreRefused() {
        // Refused in turn: a prefix over 32, three octets, a two-octet mask, a star mixed with a
        // digit, three star octets, and an octet over 255.
        for (String rule : new String[] { "10.0.0.0/33", "10.0.0/8", "10.0.0.0/255.0", "1*.0.0.1", "10.*.*", "300.*.*.*" }) {
            try {
                new IPRule(rule, IPRule.Mode.deny);
                fail(rule);
            } catch (IOException e) {
                // refused
            }
        }
    }
}
