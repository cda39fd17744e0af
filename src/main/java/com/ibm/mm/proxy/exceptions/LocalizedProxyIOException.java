package com.ibm.mm.proxy.exceptions;

import com.ibm.mm.proxy.ResourceBundleFactory;

import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * such an object represents an IO error occurred in the proxy.
 */
public class LocalizedProxyIOException extends IOException {
	
	/**
	 * automatically generated serial version UID in order to
	 * disable the respective warning.
	 */
	private static final long serialVersionUID = 4991978270757787836L;

	/**
	 * These shadow Throwable's own message and cause, which are never passed to super(), so all
	 * access must go through the overridden getters below.
	 */
	private String message;
	private Throwable cause;
	private ResourceBundleFactory bundleFactory;

	/**
	 * Constructs a new <tt>LocalizedProxyIOException</tt> object.
	 * @param message the message which give details about the exception.
	 */
	public LocalizedProxyIOException(String message) {
		this(message, Locale.getDefault());
	}

	public LocalizedProxyIOException(String message, Throwable cause) {
		this(message, cause, Locale.getDefault());
	}

	public LocalizedProxyIOException(String message, Locale locale) {
		this(message, null, locale);
	}
    
	public LocalizedProxyIOException(String message, Throwable cause, Locale locale) {
	    this.message = message;
	    this.cause = cause;
	    // The locale is fixed at construction, while the bundle itself is looked up only when the
	    // message is read.
	    this.bundleFactory = 
	        ResourceBundleFactory.getInstance(locale);
	}
    
    public Throwable getCause() {
        return cause;
    }

	/**
	 * Get details about the exception.
	 * @return the details about the exception in the set locale.
	 */
    public String getLocalizedMessage() {
        String pattern;
        try {
            ResourceBundle bundle = bundleFactory.getResourceBundle("com.ibm.mm.proxy.resources.Messages");
            // message is used as a resource key. An unknown key is returned unchanged, so plain
            // text also works as a message.
            pattern = bundle.getString(message);
        }
        catch (MissingResourceException e) {
            pattern = message;
        }
        return pattern;
    }

    /**
     * @see java.lang.Throwable#getMessage()
     */
	public String getMessage() {
		// getMessage and getLocalizedMessage return the same localized text.
		return getLocalizedMessage();
	}
    
}
