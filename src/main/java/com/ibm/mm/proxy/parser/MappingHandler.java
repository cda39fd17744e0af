/*
 * Tracks which mapping element the SAX stream is inside. On each mapping start tag it builds a
 * MappingImpl from the contextpath and url attributes, registers it in the shared URIMatcher under
 * the context path and pushes it onto a stack whose bottom is the default mapping; the end tag
 * pops it. Later filters call getCurrentMapping to attach rules to the innermost open mapping, or
 * to the default mapping outside any. Events are forwarded after the push and before the pop, so
 * the next filter sees the new mapping for the mapping element's own start and end tags.
 */
package com.ibm.mm.proxy.parser;

import com.ibm.mm.proxy.mapping.MappingImpl;
import com.ibm.mm.proxy.util.matcher.URIMatcher;

import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

public class MappingHandler extends XMLFilterImpl implements Constants, ContentHandler, com.ibm.mm.proxy.Constants {
	protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
			", (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //$NON-NLS-1$
			"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private static final String LOG_CLASS = MappingHandler.class.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

	protected final URIMatcher uriMatcher;
	/**
	 * Bottom entry is the default mapping from the constructor; with well-formed input each pop
	 * matches a push, so it stays.
	 */
	protected final Stack<MappingImpl> workingStack;

	public MappingHandler(URIMatcher uriMatcher, MappingImpl defaultMapping) {
		this.workingStack = new Stack<MappingImpl>();
		this.uriMatcher = uriMatcher;
		this.workingStack.push(defaultMapping);
	}
	
	@Override
	public void startElement(String namespaceUri, String localName,
			String qName, Attributes atts) throws SAXException {
		final boolean traceEnabled = LOGGER.isLoggable(LOG_LEVEL);
		if(traceEnabled) {
			LOGGER.entering(LOG_CLASS, "startElement(uri, localName, qName, attributes)", new Object[] {namespaceUri, localName, qName, atts}); //$NON-NLS-1$
		}

		// Matched by local name only, whatever the namespace.
		if (MAPPING.equals(localName)) {
			String endpoint = atts.getValue(ATTR_URL);
			String contextPath = atts.getValue(ATTR_CONTEXTPATH);

			// A mapping without contextpath stops the whole parse with a SAXException.
			if(contextPath == null) {
				throw new SAXException("contextpath not specified"); //$NON-NLS-1$
			}
			
			try {
			    MappingImpl mapping = new MappingImpl(contextPath);
				workingStack.push(mapping);
				if (endpoint == null) {
					endpoint = ""; //$NON-NLS-1$
				} else if (endpoint.endsWith("*")) { //$NON-NLS-1$
					endpoint = endpoint.substring(0, endpoint.length() - 1);
				}
				mapping.setMappingURL(endpoint);
				uriMatcher.put(contextPath, mapping);
				if(traceEnabled) {
					LOGGER.log(LOG_LEVEL, "Adding contextpath: " + contextPath + " -> " + endpoint); //$NON-NLS-1$ //$NON-NLS-2$
				}
				} catch(Exception e) {
					throw new SAXException(e);
				}
		}
		super.startElement(namespaceUri, localName, qName, atts);
		if(traceEnabled) {
			LOGGER.exiting(LOG_CLASS, "startElement(uri, localName, qName, attributes)"); //$NON-NLS-1$
		}
	}

	@Override
	public void endElement(String namespaceUri, String localName, String qName)
	throws SAXException {
		super.endElement(namespaceUri, localName, qName);
		// The isEmpty guard keeps a surplus mapping end tag from throwing EmptyStackException.
		if(MAPPING.equals(localName) && !workingStack.isEmpty()) {
			workingStack.pop();
		}
	}

	public MappingImpl getCurrentMapping() {
		// Returns the default mapping when no mapping element is open.
		return workingStack.peek();
	}

}
