package com.ibm.mashups.proxy.exceptions;

import com.ibm.mm.proxy.Constants;
import com.ibm.mm.proxy.ResourceBundleFactory;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>Used to signal that a problem exists when accessing/traversing the proxy configuration.
 * It allows the mechanism that generates error messages to be changed transparently from consumer points
 * of the configuration, and the use of the externalized strings from consumer locations.</p>
 *
 * <p>The message contains an identifier of the error message that allows looking up of the mesage in the 
 * internationalized resource bundle(s).</p>
 *
 */
public class 
AjaxProxyConfigurationException 
extends Exception 
implements Constants {
    // Serialization format version ID. 
    // see Object; this value must change whenever a breaking change to the serialization format is introduced
    private static final long serialVersionUID = 6025702878556790905L;
	
	/**
	 * Holds the message identifier when one is given; otherwise null and the plain Throwable
	 * behaviour is used.
	 */
	private String message;
	
	/**
	 * Creates this Exception with a given message identifier.
	 *
	 * @param message The string identifier of the message.
	 */
	public AjaxProxyConfigurationException(String message) {
		super(message);
		this.message = message;
	}
	
	/**
	 * Constructs this Exception with another Throwable's trace stack.
	 * 
	 * @param cause A previous Throwable object that is used to compile this Exception's trace stack.
	 */
	public AjaxProxyConfigurationException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Constructs this Exception with another Throwable's trace stack and string identifier of a message.
	 * 
	 * @param message The string identifier of the message.
	 * @param cause A previous Throwable object that is used to compile this Exception's trace stack.
	 */
	public AjaxProxyConfigurationException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}
	  
	/**
	 * <p>This version returns the message resolved against the currently active locale.</p>
	 * 
	 * <p>If the identifier cannot be resolved to a localized message, the message id is returned instead.</p>
	 * 
	 * @see java.lang.Throwable#getLocalizedMessage()
	 */
	@Override
	public String getLocalizedMessage() { 
		// Without an identifier there is nothing to look up, so the cause-based text is returned.
		if (message == null) return super.getLocalizedMessage();
		String serBundleValue = getLocalizedMessage(Locale.getDefault());
		return serBundleValue != null ? serBundleValue : message;
	}
	
	/**
	 * <p>This version returns the message resolved against the English locale.</p>
	 * 
	 * <p>If the identifier cannot be resolved to an English message, the message id is returned instead.</p>
	 * 
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		if (message == null) return super.getMessage();
		// getMessage deliberately resolves against English so logs stay in one language, while
		// getLocalizedMessage uses the default locale.
		String serBundleValue = getLocalizedMessage(Locale.ENGLISH);
		return serBundleValue != null ? serBundleValue : message;
	}
	
	/**
	 * Returns null when the bundle is absent or lacks the key, letting callers fall back to the
	 * raw identifier.
	 */
	private String getLocalizedMessage(Locale locale) {
		String serBundleValue = null;
		
		ResourceBundle serMessages = ResourceBundleFactory.getInstance(locale).getResourceBundle(LOGGING_RESOURCE_BUNDLE);
		if (serMessages != null) {
			try {
				serBundleValue = serMessages.getString(message);
			} catch (MissingResourceException e) {
				// okay
			}
		}
		return serBundleValue;
	}
}
