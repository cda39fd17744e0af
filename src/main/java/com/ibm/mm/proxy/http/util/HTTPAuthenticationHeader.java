/*
 * Parses an HTTP authentication header value into a scheme, a realm and the other name/value
 * parameters, and writes them back out with toString. The string constructor splits off the scheme
 * at the first space and hands the rest to parseRawHeader, which keeps the realm apart from the
 * parameter map. The no-argument constructor leaves scheme and realm null, so the scheme must be
 * set before toString is used with parameters, since toString measures its length.
 */
package com.ibm.mm.proxy.http.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Representation of an HTTP authentication header.
 * 
 * 
 */
public class HTTPAuthenticationHeader 
{
    protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, "
        + ", (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved."
        + " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule"
        + " Contract with IBM Corp.";

    private static final String LOG_CLASS = HTTPAuthenticationHeader.class.getName();
    private static final Level LOG_LEVEL  = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

	public static final String SCHEME_BASIC = "Basic";
    public static final String SCHEME_XHRBASIC = "XHRBasic";
	
	private static final String PARAM_REALM = "realm";
	
    private String scheme;
    private String realm;
    /**
     * Holds every parameter except the realm; a key is null for a piece without '=', and
     * getParameters hands out this same map, so changes made through it show in toString.
     */
    private Map<String, String> parameters;

    public HTTPAuthenticationHeader()
    {
        parameters = new HashMap<String, String>();
    }
    
    public HTTPAuthenticationHeader(String rawHeaderValue)
    {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) LOGGER.entering(LOG_CLASS, "HTTPAuthenticationHeader(rawHeaderValue)", new Object[] { rawHeaderValue });

        parameters = new HashMap<String, String>();
        // parse the authentication scheme
        int pos = rawHeaderValue.indexOf(" ");
        // With no space the whole value is the scheme and nothing is parsed; for Basic realm="x"
        // pos is 5, the scheme is Basic and the parser receives the rest including the leading
        // space, which trim removes later.
        this.scheme = pos == -1 ? rawHeaderValue : rawHeaderValue.substring(0, pos);
        if (isLoggable) LOGGER.log(LOG_LEVEL, "Authentication scheme is: {0}", scheme);
        // parse the parameters
        if ( pos > -1 )
            parseRawHeader(rawHeaderValue.substring(pos));
        
        if (isLoggable) LOGGER.exiting(LOG_CLASS, "HTTPAuthenticationHeader(rawHeaderValue)");
    }
    
    /**
     * Splits only where a closing quote is followed by a comma, so unquoted values separated by
     * commas stay in one piece; each piece is trimmed and cut at its first '='. For the input `
     * realm="x", foo="bar"` the first end is 9, giving realm="x"; the next start is 11 and, with
     * no further match, the end becomes the last index, giving foo="bar".
     */
    private void parseRawHeader(String rawHeader)
    {
        boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);
        if (isLoggable) LOGGER.entering(LOG_CLASS, "parseRawHeader(rawHeader)", new Object[] { rawHeader });
        
        int str_pos = 0;
        int end_pos = rawHeader.indexOf("\",");
        while(str_pos > -1 && str_pos < rawHeader.length())
        {
            // The last piece runs to the end of the string; after it str_pos passes the length and
            // the loop stops.
            if ( end_pos == -1 ) end_pos = (rawHeader.length() - 1);
            String param = rawHeader.substring(str_pos, (end_pos + 1)).trim();
            int eq_pos = param.indexOf("=");
            // A piece without '=' gets a null key and is kept whole as the value; a header ending
            // in a space yields one such entry with an empty value.
            String key = eq_pos == -1 ? null : param.substring(0, eq_pos);
            String value = param.substring((eq_pos+1), param.length());
            // the authentication realm is a property
            if ( PARAM_REALM.equalsIgnoreCase(key) )
            {
                // Only the realm loses its surrounding quotes; other values are stored with their
                // quotes, and toString adds none around them.
                if ( value.startsWith("\"") && value.endsWith("\"") )
                    value = value.substring(1, (value.length() - 1));
                realm = value;
                if (isLoggable) LOGGER.log(LOG_LEVEL, "Realm is: {0}", realm);
            }
            else
            {
                if (isLoggable) LOGGER.log(LOG_LEVEL, "Adding parameter {0}={1}", new Object[] { key, value });
                parameters.put(key, value);
            }
            // Moves past the comma; the closing quote at end_pos already belongs to the piece just
            // read, since the substring ends at end_pos + 1.
            str_pos = end_pos + 2;
            end_pos = rawHeader.indexOf("\",", end_pos+1);
        }
        
        if (isLoggable) LOGGER.exiting(LOG_CLASS, "parseRawHeader(rawHeader)");
    }
    
    /**
     * Writes the scheme, then realm="..." if set, then each parameter as key=value joined by
     * commas with no space, in HashMap order rather than parsed order; for scheme Basic, realm x
     * and a stored foo="bar" the result is Basic realm="x",foo="bar".
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(scheme);
        // add the realm
        if ( realm != null )
        {
            sb.append(" ");
            sb.append(PARAM_REALM).append('=').append('"')
                .append(realm).append('"');
        }
        // add parameters
        if ( parameters.size() > 0 )
        {
            if ( realm == null )
                sb.append(" ");
            
            Iterator<String> keys = parameters.keySet().iterator();
            while(keys.hasNext())
            {
                // add a comma if the string is already larger than the scheme
                if (sb.length() > (scheme.length() + 1) )
                    sb.append(",");
                String key = keys.next();
                // A null key, from a piece without '=', is written as its value alone.
                if ( key != null )
                    sb.append(key).append("=");
                sb.append(parameters.get(key));
            }
        }
        return sb.toString();
    }

    /**
     * @return the scheme
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * @param scheme the scheme to set
     */
    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /**
     * @return the realm
     */
    public String getRealm() {
        return realm;
    }

    /**
     * @param realm the realm to set
     */
    public void setRealm(String realm) {
        this.realm = realm;
    }

    /**
     * @return the parameters
     */
    public Map<String, String> getParameters() {
        return parameters;
    }
}
