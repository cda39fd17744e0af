package com.ibm.mm.proxy.parser;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * First filter of the parser chain: passes every event on, and reports an element outside the
 * proxy-config namespaces as a fatal error, so a document that is no proxy-config gives no
 * configuration.
 */
public class ValidationHandler extends XMLFilterImpl implements Constants, ContentHandler, com.ibm.mm.proxy.Constants {
	protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
			", (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //$NON-NLS-1$
			"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private static final String LOG_CLASS = ValidationHandler.class.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

	private Locator locator;

	@Override
	public void setDocumentLocator(Locator locator) {
		// The locator is kept so the fatal error reports where the element appears in the
		// document.
		this.locator = locator;
		super.setDocumentLocator(locator);
	}

	@Override
	public void startElement(String namespaceUri, String localName,
			String qName, Attributes atts) throws SAXException {
		// Only the three proxy-config namespace versions pass; an element with no namespace fails
		// too.
		if (!PROXY_CONFIG_10_NS_URI.equals(namespaceUri) && !PROXY_CONFIG_11_NS_URI.equals(namespaceUri)
				&& !PROXY_CONFIG_12_NS_URI.equals(namespaceUri)) {
			if (LOGGER.isLoggable(LOG_LEVEL)) {
				LOGGER.log(LOG_LEVEL, "Element {0} is in no proxy-config namespace", qName); //$NON-NLS-1$
			}
			// the error handler set on this filter logs and rethrows it
			fatalError(new SAXParseException("Element " + qName + " is not in a proxy-config namespace: " //$NON-NLS-1$ //$NON-NLS-2$
					+ namespaceUri, locator));
		}
		// This is reached after fatalError only if it returned, as XMLFilterImpl's does when no
		// error handler is set.
		super.startElement(namespaceUri, localName, qName, atts);
	}
}
