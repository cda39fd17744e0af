package com.ibm.mm.proxy.rules;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * The IPFilter class is used to check if an IP-Address should be allowed or not.
 * It uses the {@link IPRule} class to solve this.
 * 
 */
public class IPFilter {

    // the rules, checked in insertion order
    private List<IPRule> rules = new LinkedList<IPRule>();
    
    /**
     * Adds an existing rule to the list.
     * 
     * @param rule
     */
    public void addRule(IPRule rule) {
        rules.add(rule);
    }
    
    /**
     * Adds a new rule to the list. 
     * @param rule
     * @param mode
     * @throws IOException
     */
    public void add(String rule, IPRule.Mode mode) throws IOException {
        rules.add(new IPRule(rule, mode));
    }
    
    
    /**
     * Checks if the given IP-Address is allowed. If no 
     * rule matches, it is allowed.
     * 
     * @param IPAddress
     * @return can i access this IP?
     * @throws IOException
     */
    public boolean allowed(String IPAddress) throws IOException {
        // The default is allow, so a filter with no rules admits every address.
        return allowed(IPAddress, true);
    }
    
    /**
     * Checks if the given IP-Address is allowed. If no 
     * rule matches, it will be treated according allowedDefault.
     * The last matching rule decides.
     * 
     * @param IPAddress
     * @param allowedDefault if no rule matches, is this IP allowed? 
     * @return can i access this IP?
     * @throws IOException
     */
    public boolean allowed(String IPAddress, boolean allowedDefault) throws IOException {
        boolean allowed = allowedDefault;
        for(IPRule rule : rules) {
            // An IOException from matches(), such as an unresolvable host or an IPv4/IPv6 mix,
            // aborts the whole check instead of skipping the rule.
            if(rule.matches(IPAddress)) {
                allowed = rule.getMode().equals(IPRule.Mode.allow);
            }
        }
        return allowed;
    }
    
    /**
     * Checks if there is at least one rule for this {@link IPFilter} instance.
     * Can be useful for early decisions.
     * 
     * @return has at least one rule been added?
     */
    public boolean hasRules() {
        return !rules.isEmpty();
    }

}
