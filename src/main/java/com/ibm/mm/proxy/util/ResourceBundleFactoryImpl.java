/*
 * Looks up resource bundles for one locale, which is fixed at construction. Each bundle is cached
 * in a HashMap keyed by bundle name, language and country, so a repeated request skips
 * ResourceBundle.getBundle. Calls are traced at FINER level when that level is enabled.
 */
package com.ibm.mm.proxy.util;

import com.ibm.mm.proxy.ResourceBundleFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceBundleFactoryImpl extends ResourceBundleFactory {
	
	protected static final String COPYRIGHT = "Licensed Materials - Property of Sample Vendor, , (C) 5724-U69 Copyright Sample Vendor 2008, 2010 - " +
		"All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule " +
		"Contract with Sample Vendor.";
	
	private static final String LOG_CLASS = ResourceBundleFactoryImpl.class.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);	
	
	/** map of strings to the corresponding resource bundles */
	private final Map<String, ResourceBundle> bundleMap = new HashMap<String, ResourceBundle>();
	
	/** locale to look for resource bundles in */
	private final Locale locale;
	
	public ResourceBundleFactoryImpl(Locale locale) {
		// Checked once, so the entering and exiting calls and their parameter arrays happen only
		// when FINER is enabled.
		boolean log = LOGGER.isLoggable(LOG_LEVEL);
		if (log) LOGGER.entering(LOG_CLASS, "ResourceBundleFactoryImpl(locale)", new Object[] {locale});
		
		this.locale = locale;
		
		if (log) LOGGER.exiting(LOG_CLASS, "ResourceBundleFactoryImpl(locale)");
	}

	public ResourceBundle getResourceBundle(String bundleName)
	{
		boolean log = LOGGER.isLoggable(LOG_LEVEL);
		if (log) LOGGER.entering(LOG_CLASS, "getResourceBundle(bundleName)", new Object[] {bundleName});

		// For example, "msgs" with Locale("en","US") gives the key "msgs_en_US", and a locale
		// without a country gives "msgs_en_".
		String mapString = bundleName + "_" + locale.getLanguage() + "_" + locale.getCountry();
        if (bundleMap.containsKey(mapString)) {
            return bundleMap.get(mapString);
        }

		// If no bundle is found, getBundle throws MissingResourceException, which reaches the
		// caller and leaves the cache unchanged.
		ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName, locale);
		
		if (resourceBundle != null) {
			bundleMap.put(mapString, resourceBundle);
		}
		
		if (log) LOGGER.exiting(LOG_CLASS, "getResourceBundle(bundleName)", resourceBundle);
		return resourceBundle;
	}
	
}
