package com.ibm.mashups.proxy.configuration;

import java.io.IOException;
import java.util.Map;

/**
 * Interface for defining a <tt>Mapping</tt>: a mapping path with its URL, policies, IP rules and
 * meta data.
 */
public interface Mapping {

    /**
     * @return the mapping path (the <tt>contextpath</tt> of the <tt>&lt;mapping&gt;</tt>)
     */
    public String getPath();

    /**
     * @return the <tt>url</tt> configured in the <tt>&lt;mapping&gt;</tt>
     */
    public String getURL();

    /**
     * @param url the URL of a request
     * @return the policy matching the URL, or null
     */
    public Policy getPolicy(String url);

    /**
     * @param remoteIP the IP address of the target host
     * @return whether the IP rules of this mapping allow the address
     * @throws IOException if the address can't be checked against a rule
     */
    public boolean isAllowed(String remoteIP) throws IOException;

    /**
     * @return the meta data configured in the <tt>&lt;mapping&gt;</tt>
     */
    public Map<String, String> getMetaData();
}
