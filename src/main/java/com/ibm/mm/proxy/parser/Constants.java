/*
 * Names the XML namespace URIs and the element and attribute local names that the proxy-config
 * parser's SAX filters compare with localName or pass to Attributes.getValue.
 */
package com.ibm.mm.proxy.parser;

/**
 * This interface contains common constants for the proxy-config.xml parser
 */
public interface Constants {
    /**
     * Three namespace versions of the config format; MappingHandler and IPFilterHandler match on
     * localName alone, so their elements are handled the same under any of these namespaces.
     */
    public static final String PROXY_CONFIG_10_NS_URI = "http://www.ibm.com/xmlns/prod/sw/ajax/proxy-config/1.0"; //$NON-NLS-1$
    public static final String PROXY_CONFIG_11_NS_URI = "http://www.ibm.com/xmlns/prod/sw/ajax/proxy-config/1.1"; //$NON-NLS-1$
    public static final String PROXY_CONFIG_12_NS_URI = "http://www.ibm.com/xmlns/prod/sw/ajax/proxy-config/1.2"; //$NON-NLS-1$

    public static final String PROXY_RULES = "proxy-rules"; //$NON-NLS-1$
    public static final String MAPPING = "mapping"; //$NON-NLS-1$
    public static final String POLICY = "policy"; //$NON-NLS-1$
    public static final String ACTIONS = "actions"; //$NON-NLS-1$
    public static final String METHOD = "method"; //$NON-NLS-1$
    public static final String COOKIES = "cookies"; //$NON-NLS-1$
    public static final String COOKIE = "cookie"; //$NON-NLS-1$
    public static final String HEADERS = "headers"; //$NON-NLS-1$
    public static final String HEADER = "header"; //$NON-NLS-1$
    public static final String MIMETYPES = "mime-types"; //$NON-NLS-1$
    public static final String MIMETYPE = "mime-type"; //$NON-NLS-1$
    public static final String USERS = "users"; //$NON-NLS-1$
    public static final String USER = "user"; //$NON-NLS-1$
    /**
     * Attribute names on the mapping element: MappingHandler rejects a mapping without contextpath
     * and treats a missing url as an empty endpoint.
     */
    public static final String ATTR_CONTEXTPATH = "contextpath"; //$NON-NLS-1$
    public static final String ATTR_URL = "url"; //$NON-NLS-1$
    public static final String ATTR_ACF = "acf"; //$NON-NLS-1$
    public static final String ATTR_BASIC_AUTH_SUPPORT = "basic-auth-support"; //$NON-NLS-1$
    public static final String ATTR_AUTH_SUPPORT = "auth-support"; //$NON-NLS-1$
    /**
     * IPFilterHandler reroutes events on an ipfilter element and turns the text of each allow or
     * deny child into an IP rule.
     */
    public static final String IPFILTER = "ipfilter"; //$NON-NLS-1$
    public static final String ALLOW = "allow"; //$NON-NLS-1$
    public static final String DENY = "deny"; //$NON-NLS-1$
    public static final String META_DATA = "meta-data"; //$NON-NLS-1$
    public static final String META_DATA_NAME = "name"; //$NON-NLS-1$
    public static final String META_DATA_VALUE = "value"; //$NON-NLS-1$
}
