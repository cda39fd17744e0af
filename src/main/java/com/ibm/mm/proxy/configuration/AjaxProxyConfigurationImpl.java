/*
 * Holds the proxy's mapping configuration as one MappingTable built from the given URIMatcher. It
 * gives callers that table and the mapping stored under the fixed default-mapping path. Entry,
 * exit and value logging happen only when the class logger accepts FINER.
 */
package com.ibm.mm.proxy.configuration;

import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.Mapping;
import com.ibm.mashups.proxy.util.SimpleMap;
import com.ibm.mm.proxy.mapping.MappingTable;
import com.ibm.mm.proxy.util.matcher.URIMatcher;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AjaxProxyConfigurationImpl implements AjaxProxyConfiguration {
	protected static final String COPYRIGHT = "Licensed Materials - Property of Example Corp, , (C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private final static String LOG_CLASS = AjaxProxyConfigurationImpl.class.getName();
	private final static Level  LOG_LEVEL = Level.FINER;
	private final static Logger LOGGER = Logger.getLogger(LOG_CLASS);	
	
	/**
	 * Stores the mappings. 
	 */
	private final SimpleMap<String, Mapping> mappings;
	
	public AjaxProxyConfigurationImpl(URIMatcher aURIMatcher) {
		if (LOGGER.isLoggable(LOG_LEVEL)) {
			LOGGER.entering(LOG_CLASS, "AjaxProxyConfigurationImpl()",new Object[] {});
		}
		
		this.mappings = new MappingTable(aURIMatcher);
		
		if (LOGGER.isLoggable(LOG_LEVEL)) {
			LOGGER.exiting(LOG_CLASS, "AjaxProxyConfigurationImpl()");
		}		
	}
	
	/**
	 * Returns the table itself, not a copy, so changes callers make through it affect this
	 * configuration.
	 */
	public SimpleMap<String, Mapping> getMappings() {
		if (LOGGER.isLoggable(LOG_LEVEL)) {
			LOGGER.log(LOG_LEVEL, "{0}",this.mappings);
		}
		return this.mappings;
	}

	public Mapping getRootMapping() {
		boolean aIsLogging = LOGGER.isLoggable(LOG_LEVEL);
		// The root mapping is simply the table entry under this fixed key; whatever the table
		// returns for it is passed on unchanged.
		Mapping aMapping = this.mappings.get("/com.ibm.mashups.proxy.defaultmapping");
		if (aIsLogging) {
			LOGGER.exiting(LOG_CLASS, "getRootMapping()", aMapping);
		}
		
		return aMapping;
	}	
	
	/**
	 * Returns the configuration as string.
	 * @return the configuration as string
	 */
	public String toString() {
				
		StringBuilder aSB = new StringBuilder();		
		aSB.append("AjaxProxyConfiguration:\n");
		
		// Each mapping becomes its own tab-indented line under the header line, in the order the
		// table iterates.
		for(Mapping mapping: this.mappings) {
			aSB.append("\t").append(mapping.toString()).append("\n");
		}
		
		return aSB.toString();
		
	}
	
}
