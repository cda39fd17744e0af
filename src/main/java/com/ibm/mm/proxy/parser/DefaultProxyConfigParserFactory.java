/*
 * Hands out DefaultProxyConfigParser instances; the factory-based parsers all receive this
 * factory's single TransformerFactory, while the Templates variant does not use it.
 */
package com.ibm.mm.proxy.parser;

import com.ibm.mashups.proxy.configuration.ProxyConfigParser;
import com.ibm.mashups.proxy.configuration.ProxyConfigParserFactory;
import com.ibm.mashups.proxy.configuration.ProxyConfigProvider;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;

/**
 * Creates DefaultProxyConfigParser instances, which parse with the factory it holds.
 */
public class DefaultProxyConfigParserFactory implements ProxyConfigParserFactory {
	/**
	 * Built at class initialisation with the JAXP default TransformerFactory.
	 */
	public static final ProxyConfigParserFactory SINGLETON = new DefaultProxyConfigParserFactory();

	/**
	 * Stored by reference in every parser made by the first two newParser methods, so later
	 * changes to its settings reach those parsers too.
	 */
	protected final TransformerFactory transformerFactory;
	
	public DefaultProxyConfigParserFactory() {
		this(TransformerFactory.newInstance());
	}
	
	public DefaultProxyConfigParserFactory(TransformerFactory transformerFactory) {
		this.transformerFactory = transformerFactory;
	}
	
	@Override
	public ProxyConfigParser newParser() {
		return new DefaultProxyConfigParser(transformerFactory);
	}

	@Override
	public ProxyConfigParser newParser(ProxyConfigProvider configProvider) {
		return new DefaultProxyConfigParser(transformerFactory, configProvider);
	}

	@Override
	public ProxyConfigParser newParser(Templates templates) {
		// No provider here, so the resulting parser hands PolicyHandler a null provider.
		return new DefaultProxyConfigParser(templates);
	}
}
