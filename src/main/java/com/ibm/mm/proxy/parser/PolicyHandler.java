/*
 * Builds policies from SAX events and files each one under its mapping. startElement opens a
 * PolicyImpl from the url attribute and the optional acf, basic-auth and auth attributes.
 * characters collects element text into one shared buffer. endElement adds the trimmed text of
 * method, header, cookie, mime-type and user children to the matching lists. On the policy end
 * tag, it calls init and stores the policy in the MappingHandler's current mapping, keyed by
 * URLHelper.URLAsPath of its URL. MetaDataHandler reads the open policy through getCurrentPolicy.
 */
package com.ibm.mm.proxy.parser;

import com.ibm.mashups.proxy.configuration.ProxyConfigProvider;
import com.ibm.mm.proxy.rules.PolicyImpl;
import com.ibm.mm.proxy.util.URLHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Reads the policy elements into PolicyImpls and puts each into the policies of the mapping that
 * encloses it, the default mapping for a policy outside of any mapping.
 */
public class PolicyHandler extends XMLFilterImpl implements Constants, ContentHandler, com.ibm.mm.proxy.Constants {
	protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
			", (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //$NON-NLS-1$
			"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private static final String LOG_CLASS = PolicyHandler.class.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

	protected final MappingHandler mappingHandler;
	protected final ProxyConfigProvider configProvider;

	/** The policy being read, null outside of a policy element. */
	protected PolicyImpl currentPolicy;
	/** The text of the element being read. */
	protected StringBuilder text = new StringBuilder();

	public PolicyHandler(MappingHandler mappingHandler, ProxyConfigProvider configProvider) {
		this.mappingHandler = mappingHandler;
		this.configProvider = configProvider;
	}

	@Override
	public void startElement(String namespaceUri, String localName,
			String qName, Attributes atts) throws SAXException {
		if (POLICY.equals(localName)) {
			currentPolicy = new PolicyImpl(atts.getValue(ATTR_URL));
			String acf = atts.getValue(ATTR_ACF);
			if (acf != null) {
				currentPolicy.setAcf(acf);
			}
			String basicAuthSupport = atts.getValue(ATTR_BASIC_AUTH_SUPPORT);
			if (basicAuthSupport != null) {
				// Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1"
				// yields false. An absent attribute leaves the PolicyImpl's own setting.
				currentPolicy.setBasicAuthSupport(Boolean.parseBoolean(basicAuthSupport));
			}
			String authSupport = atts.getValue(ATTR_AUTH_SUPPORT);
			if (authSupport != null) {
				currentPolicy.setAuthSupport(Boolean.parseBoolean(authSupport));
			}
		}
		// Clearing here means only the text after the latest start tag counts, e.g. "<method> GET
		// </method>" yields "GET" once trimmed.
		text.setLength(0);
		super.startElement(namespaceUri, localName, qName, atts);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// A parser may split one text node over several calls, so the chunks are appended rather
		// than assigned.
		text.append(ch, start, length);
		super.characters(ch, start, length);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void endElement(String namespaceUri, String localName, String qName)
	throws SAXException {
		// Child elements outside a policy add nothing, though the buffer is still cleared below.
		if (currentPolicy != null) {
			String value = text.toString().trim();
			// Children are told apart by local name alone; the namespace is not checked here.
			if (METHOD.equals(localName)) {
				currentPolicy.getActions().add(value);
			} else if (HEADER.equals(localName)) {
				currentPolicy.getHeaders().add(value);
			} else if (COOKIE.equals(localName)) {
				currentPolicy.getCookies().add(value);
			} else if (MIMETYPE.equals(localName)) {
				currentPolicy.getMimeTypes().add(value);
			} else if (USER.equals(localName)) {
				currentPolicy.getUsers().add(value);
			} else if (POLICY.equals(localName)) {
				// init runs only after every child has been added, and before the policy becomes
				// visible in the mapping.
				currentPolicy.init();
				String path = URLHelper.URLAsPath(currentPolicy.getURL());
				mappingHandler.getCurrentMapping().getPolicies().put(path, currentPolicy);
				if (LOGGER.isLoggable(LOG_LEVEL)) {
					LOGGER.log(LOG_LEVEL, "Adding policy: " + path + " -> " + mappingHandler.getCurrentMapping().getPath()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// Resetting to null sends later meta-data to the mapping and makes later children
				// outside a policy be ignored.
				currentPolicy = null;
			}
		}
		// Clearing after each end tag keeps a child's text from being read again when its parent's
		// end tag arrives.
		text.setLength(0);
		super.endElement(namespaceUri, localName, qName);
	}

	/**
	 * @return the policy being read, null outside of a policy element
	 */
	public PolicyImpl getCurrentPolicy() {
		return currentPolicy;
	}
}
