package com.ibm.mashups.proxy.configuration;

import javax.xml.transform.Templates;

/**
 * Creates {@link ProxyConfigParser}s.
 */
public interface ProxyConfigParserFactory {

    /**
     * @return a new parser
     */
    public ProxyConfigParser newParser();

    /**
     * @param configProvider the provider the parsed configuration belongs to
     * @return a new parser
     */
    public ProxyConfigParser newParser(ProxyConfigProvider configProvider);

    /**
     * @param templates a stylesheet applied to each document before it is read
     * @return a new parser
     */
    public ProxyConfigParser newParser(Templates templates);
}
