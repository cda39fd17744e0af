/*
 * Parses a proxy configuration by running a JAXP Transformer, either the factory's identity
 * transform or one from a compiled Templates, whose SAX output feeds a chain of filters:
 * ValidationHandler, MetaDataHandler, MappingHandler, PolicyHandler, then IPFilterHandler.
 * MappingHandler registers each mapping in the parser's URIMatcher and keeps a stack of open
 * mappings that later filters read to attach rules. All filters report to one ConfigErrorHandler,
 * and the Transformer reports to a ConfigErrorListener. When neither recorded a fatal error after
 * the transform, the matcher is wrapped as the configuration returned by getConfig; otherwise
 * getConfig keeps whatever it held before.
 */
package com.ibm.mm.proxy.parser;

import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.ProxyConfigParser;
import com.ibm.mashups.proxy.configuration.ProxyConfigProvider;
import com.ibm.mm.proxy.configuration.AjaxProxyConfigurationImpl;
import com.ibm.mm.proxy.mapping.MappingImpl;
import com.ibm.mm.proxy.parser.error.ConfigErrorHandler;
import com.ibm.mm.proxy.parser.error.ConfigErrorListener;
import com.ibm.mm.proxy.util.matcher.URIMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;

public class DefaultProxyConfigParser implements ProxyConfigParser, com.ibm.mm.proxy.Constants {
	protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
			", (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //$NON-NLS-1$
			"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private static final String LOG_CLASS = DefaultProxyConfigParser.class.getName();
	/**
	 * Trace calls are guarded by isLoggable at this level, checked once per method, so argument
	 * arrays are built only when tracing is on.
	 */
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

	/**
	 * Created once per parser and not recreated in parse; the default mapping and every mapping
	 * element go into it, and the built configuration wraps this same instance.
	 */
	protected final URIMatcher mappingMatcher;
	protected final TransformerFactory transformerFactory;
	/**
	 * Each constructor sets one of templates and transformerFactory to null; newTransformer uses
	 * templates whenever it is non-null.
	 */
	protected final Templates templates;
	protected final ProxyConfigProvider configProvider;

	/**
	 * Null until a parse ends with no fatal error; a parse with a fatal error leaves the earlier
	 * value in place.
	 */
	private AjaxProxyConfiguration proxyConfig;

	public DefaultProxyConfigParser() {
		// Uses the JAXP lookup of the default TransformerFactory implementation.
		this(TransformerFactory.newInstance());
	}
	
	/**
	 * Every parse uses the passed factory, configured as the caller left it; templates stay null so
	 * newTransformer takes the factory branch.
	 */
	public DefaultProxyConfigParser(TransformerFactory transformerFactory) {
		final boolean traceEnabled = LOGGER.isLoggable(LOG_LEVEL);
		if(traceEnabled) {
			LOGGER.entering(LOG_CLASS, "DefaultProxyConfigParser(transformerFactory)", new Object[0]); //$NON-NLS-1$
		}
		
		this.mappingMatcher = new URIMatcher(true);
		
		this.transformerFactory = transformerFactory;
		this.templates = null;
		this.configProvider = null;
		
		if(traceEnabled) {
			LOGGER.exiting(LOG_CLASS, "DefaultProxyConfigParser(transformerFactory)"); //$NON-NLS-1$
		}
	}

	/**
	 * Like the one-argument factory constructor, but keeps the provider for PolicyHandler.
	 */
	public DefaultProxyConfigParser(TransformerFactory transformerFactory, ProxyConfigProvider configProvider) {
		final boolean traceEnabled = LOGGER.isLoggable(LOG_LEVEL);
		if(traceEnabled) {
			LOGGER.entering(LOG_CLASS, "DefaultProxyConfigParser(transformerFactory, configProvider)", new Object[] {transformerFactory, configProvider}); //$NON-NLS-1$
		}
		
		this.mappingMatcher = new URIMatcher(true);
		
		this.transformerFactory = transformerFactory;
		this.templates = null;
		this.configProvider = configProvider;
		
		if(traceEnabled) {
			LOGGER.exiting(LOG_CLASS, "DefaultProxyConfigParser(transformerFactory, configProvider)"); //$NON-NLS-1$
		}
	}

	/**
	 * Uses a compiled stylesheet, so the input is transformed before the filters see it; no
	 * provider is kept, so PolicyHandler gets null.
	 */
	public DefaultProxyConfigParser(Templates templates) {
		final boolean traceEnabled = LOGGER.isLoggable(LOG_LEVEL);
		if(traceEnabled) {
			LOGGER.entering(LOG_CLASS, "DefaultProxyConfigParser(templates)", new Object[0]); //$NON-NLS-1$
		}
		
		this.mappingMatcher = new URIMatcher(true);
		
		this.templates = templates;
		this.transformerFactory = null;
		this.configProvider = null;
		
		if(traceEnabled) {
			LOGGER.exiting(LOG_CLASS, "DefaultProxyConfigParser(templates)"); //$NON-NLS-1$
		}
	}

	@Override
	public AjaxProxyConfiguration getConfig() {
		if (LOGGER.isLoggable(LOG_LEVEL)) {
			LOGGER.exiting(LOG_CLASS, "getConfig()", proxyConfig); //$NON-NLS-1$
		}
		return proxyConfig;
	}

	@Override
	public void parse(Source source) throws TransformerException, IOException {
		final boolean traceEnabled = LOGGER.isLoggable(LOG_LEVEL);
		if(traceEnabled) {
			LOGGER.entering(LOG_CLASS, "parse(source)", new Object[] {source}); //$NON-NLS-1$
		}

		try {
			// The default mapping is the bottom of MappingHandler's stack, so rules outside any
			// mapping element attach to it; it is also registered in the matcher under its own
			// path.
			MappingImpl defaultMapping = new MappingImpl("/com.ibm.mashups.proxy.defaultmapping");
			mappingMatcher.put("/com.ibm.mashups.proxy.defaultmapping", defaultMapping);
			
			ConfigErrorHandler errHandler = new ConfigErrorHandler();
			
			MappingHandler mappingHandler = new MappingHandler(mappingMatcher, defaultMapping);
			PolicyHandler policyHandler = new PolicyHandler(mappingHandler, configProvider);
			// IPFilterHandler adds its allow and deny rules to mappingHandler.getCurrentMapping().
			IPFilterHandler ipFilterHandler = new IPFilterHandler(mappingHandler);
			MetaDataHandler metaDataHandler = new MetaDataHandler(mappingHandler, policyHandler);
			ValidationHandler validationHandler = new ValidationHandler();

			// Each setContentHandler links a filter to the next; IPFilterHandler gets none, so
			// XMLFilterImpl drops events after it.
			validationHandler.setContentHandler(metaDataHandler);
			// One shared error handler, so its fatal flag covers errors reported through any
			// filter.
			validationHandler.setErrorHandler(errHandler);
			
			metaDataHandler.setContentHandler(mappingHandler);
			metaDataHandler.setErrorHandler(errHandler);
			
			mappingHandler.setContentHandler(policyHandler);
			mappingHandler.setErrorHandler(errHandler);

			policyHandler.setContentHandler(ipFilterHandler);
			policyHandler.setErrorHandler(errHandler);

			ipFilterHandler.setErrorHandler(errHandler);
			
			if(traceEnabled) {
				LOGGER.log(LOG_LEVEL, "Now parsing proxy-config.xml"); //$NON-NLS-1$
			}
				Transformer t = newTransformer();
				// this error listener is for XML violations at the transformation level
				ConfigErrorListener errListener = new ConfigErrorListener();
				t.setErrorListener(errListener);
				// The transform pushes SAX events into the head of the chain; any exception it
				// throws, such as one from a missing contextpath, is caught below.
				t.transform(source, new SAXResult(validationHandler));
				
				// after the transformation is finished we check if a fatal error has occured. 
				// if that is the case, we log it and create no configuration.
				if(!errHandler.fatalErrorOccured() && !errListener.fatalErrorOccured()) {
					if(traceEnabled) {
						LOGGER.log(LOG_LEVEL, "No fatal error occured, creating proxy configuration."); //$NON-NLS-1$
					}
					// Only this path sets proxyConfig.
					this.proxyConfig = new AjaxProxyConfigurationImpl(mappingMatcher);
				} else if(errHandler.fatalErrorOccured() || errListener.fatalErrorOccured()) {
					LOGGER.log(Level.SEVERE, "proxy_parser_parse_error_0"); //$NON-NLS-1$
				}
			
			if(traceEnabled) {
				LOGGER.exiting(LOG_CLASS, "parse(source)"); //$NON-NLS-1$
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "proxy_parser_parse_error_0", e); //$NON-NLS-1$
			throw new TransformerException(e);
		}
	}

	/**
	 * Called once per parse, so each parse gets a fresh Transformer.
	 */
	protected Transformer newTransformer() throws TransformerException {
		Transformer transformer;
		if(templates != null) {
			transformer = templates.newTransformer();
		} else {
			transformer = transformerFactory.newTransformer();
		}
		return transformer;
	}
}
