/*
 * Records each meta-data element as the SAX events pass through. On a meta-data start tag, it asks
 * the PolicyHandler for the policy being read, falling back to the MappingHandler's current
 * mapping. It then stores the element's name and value attributes in that target's meta-data map.
 * A meta-data element inside a policy arrives after the policy's start tag has set the current
 * policy and before its end tag clears it, so it lands in the policy.
 */
package com.ibm.mm.proxy.parser;

import com.ibm.mm.proxy.rules.PolicyImpl;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Puts the name and value of each meta-data element into the meta data of the policy being read,
 * else of the current mapping, the default mapping at the top level.
 */
public class MetaDataHandler extends XMLFilterImpl implements Constants, ContentHandler, com.ibm.mm.proxy.Constants {
	protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
			", (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted " + //$NON-NLS-1$
			"by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private static final String LOG_CLASS = MetaDataHandler.class.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

	protected final MappingHandler mappingHandler;
	protected final PolicyHandler policyHandler;

	public MetaDataHandler(MappingHandler mappingHandler, PolicyHandler policyHandler) {
		this.mappingHandler = mappingHandler;
		this.policyHandler = policyHandler;
	}

	@Override
	public void startElement(String namespaceUri, String localName,
			String qName, Attributes atts) throws SAXException {
		if (META_DATA.equals(localName)) {
			// A null policy means the element sits outside any policy element, so the mapping's
			// meta data is used instead.
			PolicyImpl policy = policyHandler.getCurrentPolicy();
			Map<String, String> metaData = policy != null ? policy.getMetaData()
					: mappingHandler.getCurrentMapping().getMetaData();
			String name = atts.getValue(META_DATA_NAME);
			String value = atts.getValue(META_DATA_VALUE);
			// A repeated name replaces the earlier value in the same map.
			metaData.put(name, value);
			if (LOGGER.isLoggable(LOG_LEVEL)) {
				LOGGER.log(LOG_LEVEL, "Adding meta-data: " + name + " = " + value); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Every event, meta-data or not, is passed on unchanged to the next filter.
		super.startElement(namespaceUri, localName, qName, atts);
	}
}
