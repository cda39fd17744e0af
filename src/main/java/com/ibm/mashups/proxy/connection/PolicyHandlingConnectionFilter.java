package com.ibm.mashups.proxy.connection;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.Mapping;
import com.ibm.mashups.proxy.configuration.Policy;
import com.ibm.mm.proxy.Copyright;
import com.ibm.mm.proxy.util.URINormalizer;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This HttpURLConnectionFilter is responsible for normalizing the URL and
 * fetching the appropriate policy using this URL. The policy is then passed
 * by sub classes using the getPolicy method to filters that come later in
 * the chain.
 */
public class PolicyHandlingConnectionFilter extends HttpURLConnectionFilterOnConfig {
    /** This is the copyright header used for IBM source code */
    protected static final String COPYRIGHT = Copyright.SHORT;
    private static final String LOG_CLASS = PolicyHandlingConnectionFilter.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);
    private final Policy policy;
    
    /**
     * Create a new PolicyHandlingConnectionFilter
     * @param url
     * @param appCtx
     * @param proxyConfig
     */
    public PolicyHandlingConnectionFilter( URL url,
                                           Context appCtx,
                                           AjaxProxyConfiguration proxyConfig) {
        super( url, appCtx, proxyConfig );
        final boolean trace = LOGGER.isLoggable( LOG_LEVEL );
        if( trace )
            LOGGER.entering( LOG_CLASS, "ND PolicyHandlingConnectionFilter(url, appCtx, proxyConfig )", 
                             new Object[] {url, appCtx, proxyConfig} );

        // The mapping is looked up before normalizing so a missing mapping path simply yields null
        // and falls through to the root mapping below.
        final Mapping mapping = getMappings().get(getRuntimeContext().getMappingPath());

        final String normalizedURL;
        try {
            normalizedURL = URINormalizer.normalize(url.toString());
        } catch (final URISyntaxException e) {
            if( trace )
                LOGGER.log( Level.WARNING, "There was a problem while normalizing the URL", e );
            // A URL that cannot be normalized leaves the policy null; the final field must still
            // be assigned on this early-return path.
            policy = null;
            if( trace )
                LOGGER.exiting( LOG_CLASS, "ND PolicyHandlingConnectionFilter(url, appCtx, proxyConfig )" );
            return;
        }

        if(trace) {
            LOGGER.log( LOG_LEVEL, new StringBuilder("Request URL   : ").append(url.toString()).toString() );
            LOGGER.log( LOG_LEVEL, new StringBuilder("Normalized URL: ").append(normalizedURL).toString() );
        }
        
        Policy tempPolicy = null;
        if( mapping != null ) {
            if( trace )
                LOGGER.log( LOG_LEVEL, "Matching mapping found, trying to get policy for URL" );
            final int questionMarkIndex = normalizedURL.indexOf('?');
            if( questionMarkIndex != -1 ) {
                String normalizedURLWithoutQuerystring =
                    normalizedURL.substring( 0, questionMarkIndex );
                if( trace )
                    LOGGER.log( LOG_LEVEL, new StringBuilder("Found a query in the normalized URL, ")
                                .append("trying to locate policy using just the servlet path: ")
                                .append(normalizedURLWithoutQuerystring).toString() );

                tempPolicy = mapping.getPolicy( normalizedURLWithoutQuerystring );
            } else {
                // URL doesn't contain a query string
                tempPolicy = mapping.getPolicy( normalizedURL );
            }
        }

        // Fallback to the root mapping uses the full normalized URL, query included, unlike the
        // mapping lookup above.
        if( tempPolicy == null ) {
            if( trace )
                LOGGER.log( LOG_LEVEL, "No policy for the given URL found as part of the mapping, looking for policy at the default mapping" );
            tempPolicy = getRootMapping().getPolicy(normalizedURL);
        }

        if( trace )
            LOGGER.log( LOG_LEVEL, "Resolved policy is: {0}", tempPolicy );

        // Assigned once here so every constructor path sets the final field exactly once.
        policy = tempPolicy; // set final field
        if( trace )
            LOGGER.exiting( LOG_CLASS, "ND PolicyHandlingConnectionFilter(url, appCtx, proxyConfig )" );
    }

    /**
     * @return The policy associated with this URL, or null if the URL couldn't be normalized or no policy
     * for this URL could be found
     */
    protected Policy getPolicy() {
        return policy;
    }
}
