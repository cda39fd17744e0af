package com.ibm.mashups.proxy.configuration;

import java.util.List;
import java.util.Map;

/**
 * Interface for defining a <tt>Policy</tt>.
 *
 */
public interface Policy {

    /**
     * Returns the <tt>acf</tt> configured in the <tt>&lt;policy&gt;</tt>.
     *
     * @return the <tt>acf</tt>
     */
    public String getAcf();

    /**
     * Determines whether Basic Authentication is supported or not
     *
     * @return true if basic authentication is support false otherwise
     */
    public boolean basicAuthSupport();

    /**
     * Determines whether authenticated traffic is supported or not
     *
     * @return true if authentication is supported
     */
    public boolean authSupport();

    /**
     * Returns the <tt>List</tt> of <tt>Actions</tt> configured in the <tt>&lt;policy&gt;</tt>.
     *
     * @return the <tt>List</tt> of <tt>Actions</tt>
     */
    public List<String> getActions();

    /**
     * Returns the <tt>List</tt> of <tt>Cookies</tt> configured in the <tt>&lt;policy&gt;</tt>.
     *
     * @return the <tt>List</tt> of <tt>Cookies</tt>
     */
    public List<String> getCookies();

    /**
     * Returns the <tt>List</tt> of <tt>Headers</tt> configured in the <tt>&lt;policy&gt;</tt>.
     *
     * @return the <tt>List</tt> of <tt>Headers</tt>
     */
    public List<String> getHeaders();

    /**
     * Returns the <tt>List</tt> of <tt>MimeTypes</tt> configured in the <tt>&lt;policy&gt;</tt>.
     *
     * @return the <tt>List</tt> of <tt>MimeTypes</tt>
     */
    public List<String> getMimeTypes();

    /**
     * Returns the <tt>url</tt> attribute configured in the <tt>&lt;policy&gt;</tt>.
     *
     * @return the <tt>url</tt>
     */
    public String getURL();

    /**
     * Returns the <tt>List</tt> of <tt>Users</tt> configured in the <tt>&lt;policy&gt;</tt>.
     *
     * @return the <tt>List</tt> of <tt>Users</tt>
     */
    public List<String> getUsers();

    /**
     * Determines whether a given method is allowable for this policy
     *
     * @param method
     * @return a boolean indicating whether the method is allowable
     */
    public boolean isMethodAllowed(String method);

    /**
     * Determines whether a given header is allowable for this policy
     *
     * @param header
     * @return a boolean indicating whether the header is allowable
     */
    public boolean isHeaderAllowed(String header);

    /**
     * Determines whether a given MIME type is allowable for this policy
     *
     * @param mimeType
     * @return a boolean indicating whether the MIME type is allowable
     */
    public boolean isValidMimeType(String mimeType);

    /**
     * Determines whether a given cookie is allowable for this policy
     *
     * @param cookie
     * @return a boolean indicating whether the cookie is allowable
     */
    public boolean isValidCookie(String cookie);

    /**
     * Returns the <tt>Map</tt> of <tt>meta-data</tt> configured in the <tt>&lt;policy&gt;</tt>.
     *
     * @return the <tt>Map</tt> of <tt>meta-data</tt>
     */
    public Map<String, String> getMetaData();
}
