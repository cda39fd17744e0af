/*
 * Last filter in the parse chain: while inside an ipfilter element it reroutes SAX events through
 * an inner filter that collects each child's text and, for allow and deny children, adds that text
 * as an IP rule to the mapping MappingHandler currently reports. The outer filter swaps its
 * content handler to the inner one on the ipfilter start tag and restores the saved handler on the
 * end tag, and the inner one forwards to that saved handler meanwhile. Because MappingHandler runs
 * earlier in the chain, an ipfilter outside any mapping element adds its rules to the default
 * mapping.
 */
package com.ibm.mm.proxy.parser;

import com.ibm.mm.proxy.rules.IPRule;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

public class IPFilterHandler extends XMLFilterImpl implements Constants, ContentHandler, com.ibm.mm.proxy.Constants{
	protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
			", (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //$NON-NLS-1$
			"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private static final String LOG_CLASS = IPFilterHandler.class.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);
	
	/**
	 * Created once and reused for every ipfilter element in the document.
	 */
	protected InternalIPFilterHandler ipFilterHandler;
	/**
	 * The content handler saved on an ipfilter start tag and restored on its end tag; in the
	 * default chain it is null.
	 */
	protected ContentHandler defaultHandler;
	
	protected final MappingHandler mappingHandler;
	
	public IPFilterHandler(MappingHandler mappingHandler) {
		final boolean traceEnabled = LOGGER.isLoggable(LOG_LEVEL);
		if(traceEnabled) {
			LOGGER.entering(LOG_CLASS, "IPFilterHandler(mappingHandler)", new Object[] {mappingHandler}); //$NON-NLS-1$
		}
		
		if(traceEnabled) {
			LOGGER.log(LOG_LEVEL, "Creating internal IPFilterHandler");
		}
		this.ipFilterHandler = new InternalIPFilterHandler();
		this.mappingHandler = mappingHandler;
		
		if(traceEnabled) {
			LOGGER.exiting(LOG_CLASS, "IPFilterHandler(mappingHandler)"); //$NON-NLS-1$
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// route the ipfilter subtree through the internal handler
		if(IPFILTER.equals(localName)) {
			// Saved handler, redirect and downstream link are set before forwarding, so the
			// ipfilter start tag itself reaches the inner filter.
			defaultHandler = this.getContentHandler();
			this.setContentHandler(ipFilterHandler);
			ipFilterHandler.setContentHandler(defaultHandler);
			// The inner startDocument and endDocument are empty, so these calls do not send extra
			// document events downstream.
			ipFilterHandler.startDocument();
		}
		super.startElement(uri, localName, qName, atts);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Forwarded before restoring, so the inner filter still receives the ipfilter end tag.
		super.endElement(uri, localName, qName);
		if(IPFILTER.equals(localName)) {
			ipFilterHandler.endDocument();
			// Clears leftover text so the next ipfilter starts without it.
			ipFilterHandler.dispose();
			this.setContentHandler(defaultHandler);
		}
	}

	protected class InternalIPFilterHandler extends XMLFilterImpl {
		private static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
				", (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
				"US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //$NON-NLS-1$
				"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
		protected StringBuffer buf;

		@Override
		public void startDocument() throws SAXException { }

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
			// A new buffer on every start tag, so whitespace before a child is discarded and an
			// allow or deny element's text is only what follows its own start tag.
			buf = new StringBuffer();
			super.startElement(uri, localName, qName, atts);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text arriving after an end tag and before the next start tag is not collected,
			// because buf is null then.
			if(buf != null) {
				buf.append(ch, start, length);
			}
			super.characters(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			final boolean traceEnabled = LOGGER.isLoggable(LOG_LEVEL);
			if(traceEnabled) {
				LOGGER.entering(LOG_CLASS, "endElement(uri, localName, qName)", new Object[] {uri, localName, qName}); //$NON-NLS-1$
			}

			// An empty allow or deny element yields an empty host; the ipfilter end tag itself
			// matches neither branch.
			String host = buf != null ? buf.toString() : ""; //$NON-NLS-1$
			
			try {
				if(ALLOW.equals(localName)) {
					if(traceEnabled) {
						LOGGER.log(LOG_LEVEL, "IPRule ALLOW " + host + " to policy");
					}
					// Adds the rule to the innermost open mapping; an IOException from the filter
					// is wrapped so it stops the parse as a SAXException.
					mappingHandler.getCurrentMapping().getIPFilter().add(host, IPRule.Mode.allow);
				} else if(DENY.equals(localName)) {
					if(traceEnabled) {
						LOGGER.log(LOG_LEVEL, "IPRule DENY " + host + " to policy");
					}
					mappingHandler.getCurrentMapping().getIPFilter().add(host, IPRule.Mode.deny);
				}
			} catch (IOException e) {
				throw new SAXException(e);
			}
			
			// Reset so later text between elements is not appended to this host.
			buf = null;
			super.endElement(uri, localName, qName);
		}

		@Override
		public void endDocument() throws SAXException {
			
		}

		public void dispose() {
			buf = null;
		}
	}
}
