package com.ibm.mm.proxy.configuration;

import com.ibm.mashups.proxy.configuration.MetaConstants;

import java.util.Map;

/**
 * This class encapsulates the transport parameters for forwarding requests through a proxy server
 * for a given configuration.
 *
 */
public class PassthruProxyParametersImpl implements MetaConstants {
	protected static final String COPYRIGHT = "Licensed Materials - Property of Example Corp, , (C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    // default values
	private static final int DEFAULT_PASSTHRU_PORT = 80;
	private static final String DEFAULT_PASSTHRU_REALM = "ANY";
	
	// meta data
	private Map<String, String> metaData;
	/**
	 * Optional second source consulted only when a key is absent from the primary metadata; may be
	 * null.
	 */
	private Map<String, String> defaultMetaData;

		
	/**
	 *  Sets up a passthruProxy parameters object and reads the values from the provided metaData
	 *  @param aMetaData  a valid MetaData object
	 */
	public PassthruProxyParametersImpl(Map<String, String> aMetaData) {
		if (aMetaData == null) {
			throw new IllegalArgumentException("aMetaData must not be null");
		}
		this.metaData = aMetaData;
	}
	
	/**
	 *  Sets up a passthruProxy parameters object and reads the values from the provided metaData
	 *  @param aMetaData  a valid MetaData object
	 *  @param aAlternativeMetaData  a valid alternative MetaData object
	 */
	public PassthruProxyParametersImpl(Map<String, String> aMetaData, Map<String, String> aAlternativeMetaData) {
		// Delegates so the null check on the primary metadata also applies here; the alternative
		// map itself may be null.
		this(aMetaData);
		this.defaultMetaData = aAlternativeMetaData;
	}
	

	/**
	 * Gets the passthru proxy host name.
	 * 
	 * @return the passthru proxy host name
	 */
	public String getHost() {
		// Lookup order for every getter: primary metadata first, then the alternative map, then a
		// built-in default or null.
		String aStr = metaData.get("passthru_host");
		if (aStr == null && defaultMetaData != null)
			aStr = defaultMetaData.get("passthru_host");
		return aStr;
	}

	/**
	 * Gets the passthru proxy server port.
	 * 
	 * @return the passthru proxy server port
	 */
	public int getPort() {
		try {
			String aStr = metaData.get("passthru_port");
			if (aStr == null && defaultMetaData != null)
				aStr = defaultMetaData.get("passthru_port");
			// A value that is not an int gives port 80 rather than trying the alternative map; a
			// primary value hides any alternative value even if the primary is unparsable.
			return aStr == null ? DEFAULT_PASSTHRU_PORT : Integer.parseInt(aStr);
		} catch (NumberFormatException e) {
			return DEFAULT_PASSTHRU_PORT;
		}
	}
	
	/**
	 * Gets the passthru proxy server realm.
	 * 
	 * @return the passthru proxy server realm
	 */
	public String getRealm() {
		String aStr = metaData.get("passthru_realm");
		if (aStr == null && defaultMetaData != null)
			aStr = defaultMetaData.get("passthru_realm");
		// Without a configured realm, "ANY" is returned, so this never returns null.
		return aStr == null ? DEFAULT_PASSTHRU_REALM : aStr;
	}
	
	/**
	 * Gets the passthru proxy server username.
	 * 
	 * @return the passthru proxy server username or null
	 */
	public String getUsername() {
		String aStr = metaData.get("passthru_username");
		if (aStr == null && defaultMetaData != null)
			aStr = defaultMetaData.get("passthru_username");
		return aStr;
	}
	
	/**
	 * Gets the passthru proxy server password.
	 * 
	 * @return the passthru proxy server password or null
	 */
	public String getPassword() {
		// Returned as stored in the metadata, with no decoding.
		String aStr = metaData.get("passthru_password");
		if (aStr == null && defaultMetaData != null)
			aStr = defaultMetaData.get("passthru_password");
		return aStr;
	}
	
	/**
	 * Gets the passthru proxy server NTLM domain.
	 * 
	 * @return the passthru proxy server NTLM domain or null
	 */
	public String getNTLMDomain() {
		String aStr = metaData.get("passthru_ntlm_domain");
		if (aStr == null && defaultMetaData != null)
			aStr = defaultMetaData.get("passthru_ntlm_domain");
		return aStr;
	}
	
	/**
	 * Gets the passthru proxy server list of non proxy hosts.
	 * 
	 * @return the list of non proxy hosts or null
	 */
	public String getNonProxyHosts() {
		// Returned as one raw string; no splitting or parsing is done here.
		String aStr = metaData.get("passthru_nonProxyHosts");
		if (aStr == null && defaultMetaData != null)
			aStr = defaultMetaData.get("passthru_nonProxyHosts");
		return aStr;
	}
}
