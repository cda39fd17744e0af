package com.ibm.mm.proxy.rules;

import com.ibm.mashups.proxy.configuration.Policy;
import com.ibm.mm.proxy.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A Policy data structure represents the policies associated with a particular
 * URL as specified by the PAF configuration file.
 * 
 * 
 */
public class PolicyImpl implements Policy, Constants {

    protected static final String COPYRIGHT =
        "Licensed Materials - Property of Example Corp., , (C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private static final String LOG_CLASS = PolicyImpl.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

    // Access Control Flag (ACF) Constants
    public final static String PAF_POL_ACF_NONE = "none";
    public final static String PAF_POL_ACF_INBOUND = "inbound";
    public final static String PAF_POL_ACF_OUTBOUND = "outbound";
    public final static String PAF_POL_ACF_BOTH = "both";

    // Default header patterns
    private static final String[] DEFAULT_HEADERS_STRING = new String[] {
        "User-Agent", "Accept*", "Content*", "Pragma", "Cache-Control" };

    /**
     * This list is shared by all instances and is filled by the first constructor that finds it
     * empty. It always holds the raw wildcard Strings and is never compiled.
     */
    private static final List DEFAULT_HEADERS_LIST = Collections
        .synchronizedList(new ArrayList());

    private static final String HDR_AUTHORIZATION = "Authorization";

    // Global constants
    private final static int BUFFER_SIZE = 4096;

    // One megabyte
    private final static int MAX_ACF_SIZE = 1024 * 1024;

    private String url;

    private String acf;

    private List actions;

    private List cookies;

    private List headers;

    private List mimeTypes;

    private List users;

    // Optional meta data of this policy.
    private Map<String, String> metaData;

    // When enabled, the Authorization header is allowed.
    private boolean authSupport;
    
    /**
     * Creates an instance.
     * 
     */
    public PolicyImpl() {
        // The default URL is the empty string, not null.
        this("");
    }

    /**
     * Creates an instance.
     * 
     * 
     * @param url
     *            the policy url string
     */
    public PolicyImpl(String url) {
        boolean loggable = LOGGER.isLoggable(LOG_LEVEL);
        if (loggable) {
            LOGGER.entering(LOG_CLASS, "PolicyImpl(url)", new Object[]{url});
        }

        // New policies start with no access control until setAcf() is called.
        acf =
            PolicyImpl.PAF_POL_ACF_NONE;

        this.url = url;

        if (loggable) {
            LOGGER.log(LOG_LEVEL, "Creating lists");
        }

        // The header and MIME type lists start out holding wildcard Strings. init() replaces each
        // entry with a compiled Pattern in place.
        actions = new ArrayList();
        cookies = new ArrayList();
        headers = new ArrayList();
        mimeTypes = new ArrayList();
        users = new ArrayList();
        metaData = new HashMap<String, String>();

        if (loggable) {
            LOGGER.log(LOG_LEVEL, "Creating default headers");
        }

        // The list is filled only while empty, so later instances do not append the defaults
        // again.
        if (DEFAULT_HEADERS_LIST.size() == 0) {
            for (int i = 0; i < DEFAULT_HEADERS_STRING.length; i++) {
                DEFAULT_HEADERS_LIST.add(DEFAULT_HEADERS_STRING[i]);
            }
        }

        if (loggable) {
            LOGGER.log(LOG_LEVEL, "Running initialization");
        }

        if (loggable) {
            LOGGER.exiting(LOG_CLASS, "PolicyImpl(url)");
        }
    }

    /**
     * @return the access control flag value.
     */
    public String getAcf() {
        return acf;
    }

    /**
     * @param acf
     *            acf to set
     */
    public void setAcf(String acf) {
        this.acf = acf;
    }

    /**
     * Determine whether the policy contains basic auth.
     * @return true if it contains basicAuthSupport
     */
    public boolean basicAuthSupport() {
        return authSupport;
    }

    /**
     * @param authSupport true to set basicAuth support
     */
    public void setBasicAuthSupport(boolean authSupport) {
        // This writes the same field as setAuthSupport(), so basicAuthSupport() and authSupport()
        // always agree.
        this.authSupport = authSupport;
    }
    
    
    /**
     * @return the authSupport
     */
    public boolean authSupport() {
        return authSupport;
    }

    /**
     * @param authSupport
     *            true to enable authentication support
     */
    public void setAuthSupport(boolean authSupport) {
        this.authSupport = authSupport;
    }
    
    /**
     * @return the actions
     */
    public List getActions() {
        // This returns the list itself, not a copy, so entries added through it change this
        // policy.
        return actions;
    }

    /**
     * @return the cookies
     */
    public List getCookies() {
        return cookies;
    }

    /**
     * @return the headers
     */
    public List getHeaders() {
        return headers;
    }

    /**
     * @return the mimeTypes
     */
    public List getMimeTypes() {
        return mimeTypes;
    }

    /**
     * @return the url
     */
    public String getURL() {
        return url;
    }

    /**
     * @param url
     *            url to set
     */
    public void setURL(String url) {
        this.url = url;
    }

    /**
     * @return the users
     */
    public List getUsers() {
        return users;
    }

    /**
     * 
     * @return String
     */
    public String toString() {
        // MIME types and metadata are not included in this output.
        StringBuffer result =
            new StringBuffer();

        result
            .append("Policies for: ").append(url)
            .append("\n\n");
        result
            .append("  ACF: ").append(acf).append("\n");
        result.append("  Actions:\n");

        Iterator iterator = actions.iterator();

        while (iterator.hasNext()) {
            result.append("    ").append(iterator.next()).append("\n");
        }

        result.append("\n  Cookies:\n");

        iterator = cookies.iterator();

        while (iterator.hasNext()) {
            result.append("    ").append(iterator.next()).append("\n");
        }

        result.append("\n  Headers:\n");

        iterator = headers.iterator();

        while (iterator.hasNext()) {
            result.append("    ").append(iterator.next()).append("\n");
        }

        result.append("  Users:\n");

        iterator = users.iterator();

        while (iterator.hasNext()) {
            result.append("    ").append(iterator.next()).append("\n");
        }

        return result.toString();
    }

    /**
     * Call this once, after the header and MIME type lists are filled. A second call would cast
     * the compiled Pattern entries back to String and throw ClassCastException.
     */
    public void init() {
        initHeaders();
        initMimeTypes();
    }

    /**
     * Makes regular expressions out of wildcard matching patterns.
     * 
     */
    private void initHeaders() {
        boolean loggable = LOGGER.isLoggable(LOG_LEVEL);

        if (loggable) {
            LOGGER.entering(LOG_CLASS, "initHeaders()", new Object[0]);
        }

        if (loggable) {
            LOGGER.log(LOG_LEVEL, "Checking for headers");
        }

        int size = headers.size();

        if (size == 0) {
            // With no configured headers, the defaults are copied into this instance's own list.
            // Compiling them therefore leaves the shared list as Strings.
            headers.addAll(DEFAULT_HEADERS_LIST);
        }

        for (int i = 0; i < headers.size(); i++) {
            String value =
                reformatRegEx((String) headers.get(i));
            Pattern pattern = null;

            if (loggable) {
                LOGGER.log(LOG_LEVEL,
                    "Creating new pattern for " + value);
            }

            try {
                // Matching is case-insensitive, so "Accept*", which becomes "Accept.*", also
                // admits "accept-language".
                pattern = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                // An invalid configured pattern surfaces as an unchecked exception from init().
                throw new RuntimeException("A configuration problem occured", e);
            }

            // The list holds a mix of Strings and Patterns until this loop finishes.
            headers.set(i, pattern);
        }

        if (loggable) {
            LOGGER.exiting(LOG_CLASS, "initHeaders()");
        }

    }

    /**
     * Makes regular expressions out of wildcard matching patterns.
     * 
     */
    private void initMimeTypes() {
        boolean loggable = LOGGER.isLoggable(LOG_LEVEL);

        if (loggable) {
            LOGGER.entering(LOG_CLASS, "initMimeTypes()", new Object[0]);
        }

        for (int i = 0; i < mimeTypes.size(); i++) {
            String value =
                reformatRegEx((String) mimeTypes.get(i));
            Pattern pattern = null;

            if (loggable) {
                LOGGER.log(LOG_LEVEL,
                    "Creating new pattern for " + value);
            }

            try {
                pattern = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                throw new RuntimeException("A configuration problem occured", e);
            }

            mimeTypes.set(i, pattern);
        }

        if (loggable) {
            LOGGER.exiting(LOG_CLASS, "initMimeTypes()");
        }

    }

    /**
     * Determine whether the specified HTTP method is allowed by the server.
     * 
     * 
     * @return true if the method is allowed, false otherwise.
     */
    public boolean isMethodAllowed(String method) {
        // This is an exact, case-sensitive list lookup, so "get" does not match "GET".
        return actions.contains(method);
    }

    /**
     * Determine whether the specified header is allowed by the server.
     * 
     * 
     * @return true if the header is allowed, false otherwise.
     */
    public boolean isHeaderAllowed(String header) {
        boolean loggable = LOGGER.isLoggable(LOG_LEVEL);

        if (loggable) {
            LOGGER.entering(LOG_CLASS, "isHeaderAllowed(header)", new Object[]{header});
        }

        // Use headers specified a header in the configuration file,
        // otherwise fallback to using the default headers list
        List list =
            headers.size() > 0
                ? headers
                : DEFAULT_HEADERS_LIST;

        for (int i = 0; i < list.size(); i++) {
            Object entry = list.get(i);

            // Uncompiled entries, meaning those not yet passed through init(), are skipped rather
            // than matched literally.
            if (entry instanceof String) {
                if (loggable) {
                    LOGGER.log(LOG_LEVEL,
                        "Bad header pattern: {0}", entry);
                }

                continue;
            }

            Pattern headerPattern =
                (Pattern) entry;

            // Cookie headers are always allowed
            if (HDR_COOKIE.equalsIgnoreCase(header)) {

                if (loggable) {
                    LOGGER.exiting(LOG_CLASS, "isHeaderAllowed(header)", true);
                }

                return true;
            
            // Allow Authorization header only if Authentication support is enabled   
            } else if (HDR_AUTHORIZATION.equalsIgnoreCase(header) && authSupport) {
                
                if (loggable) {
                    LOGGER.log(LOG_LEVEL, "Authentication Support is enabled, authorization header allowed");
                }

                if (loggable) {
                    LOGGER.exiting(LOG_CLASS, "isHeaderAllowed(header)", true);
                }

                return true;
            }

            Matcher matcher = headerPattern.matcher(header);

            if (matcher.matches()) {

                if (loggable) {
                    LOGGER.log(LOG_LEVEL,
                        "Header matches an proxy-config entry, adding header");
                }

                if (loggable) {
                    LOGGER.exiting(LOG_CLASS, "isHeaderAllowed(header)", true);
                }

                return true;
            }
        }

        if (loggable) {
            LOGGER.exiting(LOG_CLASS, "isHeaderAllowed(header)", false);
        }

        return false;
    }

    /**
     * Determine whether the MIME type is allowed by the server.
     * 
     * 
     * @return true if the MIME type is allowed, false otherwise.
     */
    public boolean isValidMimeType(String mimeType) {
        boolean loggable = LOGGER.isLoggable(LOG_LEVEL);

        if (loggable) {
            LOGGER.entering(LOG_CLASS, "isValidMimeType(mimeType)", new Object[]{mimeType});
        }

        // An empty MIME type list admits everything. Headers behave differently: with none
        // configured, they fall back to the defaults.
        if (mimeTypes.size() == 0) {

            // Assume a zero list means we'll accept any mime type
            if (loggable) {
                LOGGER.log(LOG_LEVEL, "No mime-types specified, allowing all");
            }

            if (loggable) {
                LOGGER.exiting(LOG_CLASS, "isValidMimeType(mimeType)", true);
            }

            return true;
        }

        if (loggable) {
            LOGGER.log(LOG_LEVEL, "mime-type count: " + mimeTypes.size());
        }

        for (int i = 0; i < mimeTypes.size(); i++) {
            Object entry = mimeTypes.get(i);

            if (entry instanceof String) {
                if (loggable) {
                    LOGGER.log(LOG_LEVEL,
                        "Bad mime-type pattern: {0}", entry);
                }

                continue;
            }

            Pattern mtPattern =
                (Pattern) entry;

            if (loggable) {
                LOGGER.log(LOG_LEVEL,
                    "Reusing pattern for " + mtPattern.pattern());
            }

            Matcher matcher = mtPattern.matcher(mimeType);

            if (matcher.matches()) {
                if (loggable) {
                    LOGGER.exiting(LOG_CLASS, "isValidMimeType(mimeType)", true);
                }

                return true;
            }
        }

        if (loggable) {
            LOGGER.exiting(LOG_CLASS, "isValidMimeType(mimeType)", false);
        }

        return false;
    }

    /**
     * Determine whether the cookie is allowed by the server.
     * 
     * 
     * @return true if the cookie is allowed, false otherwise.
     */
    public boolean isValidCookie(String cookie) {
        // This is an exact, case-sensitive lookup of the given string in the configured cookie
        // list.
        return cookies.contains(cookie);
    }

    /**
     * Reformat a config based pattern into a regular expression pattern
     * 
     * 
     * @param value
     *            the config based pattern
     * @return String reformatted value
     */
    private String reformatRegEx(String value) {
        return value.replaceAll("\\*", ".*").replaceAll("[+]", "[+]");
    }

    /**
     * @return the Map of optional metaData
     */
    public Map<String, String> getMetaData() {
        return metaData;
    }

}
