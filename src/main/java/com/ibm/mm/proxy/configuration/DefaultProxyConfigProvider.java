package com.ibm.mm.proxy.configuration;

import com.ibm.mashups.proxy.Context;
import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.ProxyConfigParser;
import com.ibm.mashups.proxy.configuration.ProxyConfigProvider;
import com.ibm.mashups.proxy.exceptions.AjaxProxyConfigurationException;
import com.ibm.mm.proxy.Constants;
import com.ibm.mm.proxy.parser.DefaultProxyConfigParserFactory;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

/**
 * The configuration provider of the plug-in: reads the proxy-config.xml found first on the
 * classpath once, when the extension registry creates it.
 */
public class DefaultProxyConfigProvider implements ProxyConfigProvider, Constants {
	protected static final String COPYRIGHT = "Licensed Materials - Property of Example Corp, , (C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private final static String LOG_CLASS = DefaultProxyConfigProvider.class.getName();
	private final static Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

	/** Name of the classpath resource holding the proxy configuration. */
	public static final String PROXY_CONFIG = "proxy-config.xml"; //$NON-NLS-1$

	/** Path of the root mapping, which holds what is configured outside of any mapping. */
	private static final String DEFAULT_MAPPING_PATH = "/com.ibm.mashups.proxy.defaultmapping"; //$NON-NLS-1$

	/** The parsed configuration; null when it could not be loaded. */
	private final AjaxProxyConfiguration proxyConfig;

	public DefaultProxyConfigProvider() {
		AjaxProxyConfiguration config = null;
		// Only the first proxy-config.xml the class loader finds is read; other copies on the
		// classpath are ignored.
		URL resource = DefaultProxyConfigProvider.class.getClassLoader().getResource(PROXY_CONFIG);
		if (resource != null) {
			// The parser is given this provider, so the configuration it builds belongs to it.
			ProxyConfigParser parser = DefaultProxyConfigParserFactory.SINGLETON.newParser(this);
			try {
				parser.parse(new StreamSource(resource.toExternalForm()));
				// Only reached after a successful parse; a failed one leaves config null.
				config = parser.getConfig();
			} catch (TransformerException | IOException e) {
				// The constructor never throws, so the registry still gets a provider; both
				// failures are logged under the same message key.
				LOGGER.log(Level.SEVERE, "proxy_configuration_not_loaded_0", e); //$NON-NLS-1$
			}
		} else {
			LOGGER.log(Level.SEVERE, "proxy_configuration_not_loaded_0"); //$NON-NLS-1$
		}
		this.proxyConfig = config;
	}

	public AjaxProxyConfiguration getConfiguration(Context ctx) throws AjaxProxyConfigurationException {
		// proxyConfig is final and read only once, so every call throws until the provider is
		// created again.
		if (proxyConfig == null) {
			throw new AjaxProxyConfigurationException("proxy_configuration_not_loaded_0"); //$NON-NLS-1$
		}
		return proxyConfig;
	}

	public String getDefaultMappingPath() {
		// The same path for every context; it names the root mapping.
		return DEFAULT_MAPPING_PATH;
	}
}
