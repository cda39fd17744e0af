package com.ibm.mm.proxy;

import com.ibm.mm.proxy.extension.util.Helper;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;

/**
 * <p>Object container of the dependencies needed by {@link com.ibm.mm.proxy.DefaultAjaxProxyServiceHome}.</p>
 * 
 * <p>This default implementation of the dependencies container returns the extension registry
 * for the {@link com.ibm.mm.proxy.DefaultAjaxProxyServiceHome} as understood by Eclipse, if running in an 
 * Eclipse environment. Elsewhere it will return an appropriate placeholder.</p>
 */
public class DefaultDependencies 
implements DefaultAjaxProxyServiceHome.Dependencies {
	/**  This is the copyright header used for IBM source code */
	protected static final String COPYRIGHT = Copyright.SHORT;
	
    private static final String LOG_CLASS = DefaultDependencies.class.getName();
    private static final Level LOG_LEVEL = Level.FINER;
    private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

    // Extension registry to be used.
    protected IExtensionRegistry extReg;
    
    public IExtensionRegistry getExtensionRegistry() {

    	// Resolved once and cached; a subclass that sets extReg beforehand bypasses the lookup.
    	if( extReg == null ){
			// use Eclipse extension registry if possible
			extReg = Helper.getExtensionRegistry( true );
			IExtensionPoint extPointCheck = null;
			if (extReg != null) {
				// A registry is only kept if it defines this extension point; otherwise the
				// placeholder registry is used.
				extPointCheck = extReg.getExtensionPoint("com.ibm.mm.proxy.common.ajaxProxyServiceHome");
			}
			// if no real extension registry determined
			if (extPointCheck == null) {
				extReg = Helper.getExtensionRegistry( false );
			}
    	}
		return extReg;
	}
}
