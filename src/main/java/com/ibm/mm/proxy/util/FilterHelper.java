package com.ibm.mm.proxy.util;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.Mapping;
import com.ibm.mashups.proxy.configuration.Policy;
import com.ibm.mm.proxy.Constants;

import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The FilterHelper class contains utility methods for looking up proxy
 * meta data
 * 
 */
public final class FilterHelper implements Constants {
	protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, , (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	private static final String LOG_CLASS = FilterHelper.class.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

	/**
	 * Constructor
	 */
	private FilterHelper() {
		super();
	}

	/**
	 * Returns MetaDataInfo values of a specific Mapping which belongs to a URL
	 * 
	 * Tries to locate the meta data value with the given name at the policy,
	 * mapping and root mapping levels
	 */
	public static MetaDataInfo getMetaDataInfoFromAllLevels(String aMetaDataName, URL aURL, Context anAppCtx,
			AjaxProxyConfiguration aProxyConfig) {
		final String METHODNAME = "getMetaDataInfoFromAllLevels(aMetaDataName,aURL,anAppCtx,aProxyConfig)"; //$NON-NLS-1$

		// Checked once so the entry and exit traces agree even if the level changes during the
		// call.
		final boolean IS_LOGGABLE = LOGGER.isLoggable(LOG_LEVEL);
		if (IS_LOGGABLE) {
			LOGGER.entering(LOG_CLASS, METHODNAME, new Object[] { aMetaDataName, aURL, anAppCtx, aProxyConfig });
		}

		assert (aURL != null);
		assert (anAppCtx != null);
		assert (aProxyConfig != null);

		// Initialize the result variable
		String result = null;

		// Initialize the MetaDataInfo variable
		MetaDataInfo metaDataInfo = new MetaDataInfo();

		// Search the metadata section of the mapping pointed to by anAppCtx
		Mapping m = aProxyConfig.getMappings().get(anAppCtx.getMappingPath());
		// Root mapping
		Map<String, String> rootMappingMetaData = aProxyConfig.getRootMapping().getMetaData();

		// An unknown mapping path is not an error; the lookup falls through to the root levels.
		if (m != null) {
			// If a Policy pertaining to this URL exists, check for metadata
			// here first
			Policy p = m.getPolicy(aURL.toString());
			if (p != null) {
				// A policy value wins over the mapping value; the source is set in the else branch
				// below so it names the policy.
				result = p.getMetaData().get(aMetaDataName);
			}

			// If no metadata found yet, check into the mapping metadata
			if (result == null) {
				result = m.getMetaData().get(aMetaDataName);
				if (result != null) {
					metaDataInfo.setSource(m);
				}
			} else {
				metaDataInfo.setSource(p);
			}
		}

		// If no metadata found yet, check into the relevant policy metadata
		// at the root mapping
		Policy p = aProxyConfig.getRootMapping().getPolicy(aURL.toString());
		// Only reached when the mapping gave no value; a root policy for the same URL outranks the
		// root mapping's own metadata.
		if (p != null && result == null) {
			result = p.getMetaData().get(aMetaDataName);

			if (result != null) {
				metaDataInfo.setSource(p);
			}
		}

		// If no metadata found yet, check into the root mapping
		if (result == null) {
			result = rootMappingMetaData.get(aMetaDataName);

			if (result != null) {
				// The source is the root map itself, not a Mapping or Policy, so callers reading
				// the source must allow for all three types.
				metaDataInfo.setSource(rootMappingMetaData);
			}
		}

		// Set result value in MetaDataInfo object
		metaDataInfo.setValue(result);

		// Trace
		if (IS_LOGGABLE) {
			LOGGER.exiting(LOG_CLASS, METHODNAME, result);
		}

		return metaDataInfo;
	}

	/**
	 * Returns MetaData values of a specific Mapping which belongs to a URL
	 * 
	 * Tries to locate the meta data value with the given name at the policy,
	 * mapping and root mapping levels
	 */
	public static String getMetaDataFromAllLevels(String aMetaDataName, URL aURL, Context anAppCtx,
			AjaxProxyConfiguration aProxyConfig) {
		// Returns only the value and drops the source; null means the name was found at no level.
		MetaDataInfo metaDataInfo = getMetaDataInfoFromAllLevels(aMetaDataName, aURL, anAppCtx, aProxyConfig);

		// Return result value
		return metaDataInfo.getValue();
	}
}
