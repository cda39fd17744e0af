package com.ibm.mashups.proxy.configuration;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

/**
 * Parses a proxy-config.xml into an {@link AjaxProxyConfiguration}.
 */
public interface ProxyConfigParser {

    /**
     * @return the configuration of the last successful parse, or null
     */
    public AjaxProxyConfiguration getConfig();

    /**
     * @param source the proxy-config.xml
     * @throws TransformerException if the document is not a valid proxy configuration
     * @throws IOException if the document can't be read
     */
    public void parse(Source source) throws TransformerException, IOException;
}
