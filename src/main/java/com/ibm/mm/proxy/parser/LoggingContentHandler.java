/*
 * Traces entry and exit of the document and element callbacks at FINER, then calls
 * DefaultHandler's empty implementations, so it consumes those events without passing them
 * anywhere. Other callbacks, such as characters, are not overridden and are neither logged nor
 * forwarded.
 */
package com.ibm.mm.proxy.parser;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LoggingContentHandler extends DefaultHandler implements com.ibm.mm.proxy.Constants {
	protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
			", (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //$NON-NLS-1$
			"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private static final String LOG_CLASS = LoggingContentHandler.class.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	/**
	 * Created without a resource bundle, unlike the loggers of the other handlers.
	 */
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

	@Override
	public void endDocument() throws SAXException {
		// isLoggable is read once so the entering and exiting calls agree even if the level
		// changes mid-call.
		final boolean traceEnabled = LOGGER.isLoggable(LOG_LEVEL);
		if(traceEnabled) {
			LOGGER.entering(LOG_CLASS, "endDocument()", new Object[0]); //$NON-NLS-1$
		}
		// DefaultHandler's implementation does nothing, so the event ends here.
		super.endDocument();
		if(traceEnabled) {
			LOGGER.exiting(LOG_CLASS, "endDocument()"); //$NON-NLS-1$
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		final boolean traceEnabled = LOGGER.isLoggable(LOG_LEVEL);
		if(traceEnabled) {
			LOGGER.entering(LOG_CLASS, "endElement(uri, localName, qName)", new Object[] {uri, localName, qName}); //$NON-NLS-1$
		}
		super.endElement(uri, localName, qName);
		if(traceEnabled) {
			LOGGER.exiting(LOG_CLASS, "endElement(uri, localName, qName)"); //$NON-NLS-1$
		}
	}

	@Override
	public void startDocument() throws SAXException {
		final boolean traceEnabled = LOGGER.isLoggable(LOG_LEVEL);
		if(traceEnabled) {
			LOGGER.entering(LOG_CLASS, "startDocument()", new Object[0]); //$NON-NLS-1$
		}
		super.startDocument();
		if(traceEnabled) {
			LOGGER.exiting(LOG_CLASS, "startDocument()"); //$NON-NLS-1$
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		final boolean traceEnabled = LOGGER.isLoggable(LOG_LEVEL);
		if(traceEnabled) {
			// The Attributes object is logged as passed, not copied.
			LOGGER.entering(LOG_CLASS, "startElement(uri, localName, qName, attributes)", new Object[] {uri, localName, qName, attributes}); //$NON-NLS-1$
		}
		super.startElement(uri, localName, qName, attributes);
		if(traceEnabled) {
			LOGGER.exiting(LOG_CLASS, "startElement(uri, localName, qName, attributes)"); //$NON-NLS-1$
		}
	}
}
