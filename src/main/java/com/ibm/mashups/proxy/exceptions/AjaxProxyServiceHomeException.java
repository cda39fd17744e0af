package com.ibm.mashups.proxy.exceptions;

/**
 * <p>Used to signal that a problem exists when accessing AjaxProxyServiceHome
 * It allows the mechanism that generates error messages to be changed transparently from consumer points
 * of the configuration, and the use of the externalized strings from consumer locations.</p>
 *
 * <p>The message contains an identifier of the error message that allows looking up of the mesage in the 
 * internationalized resource bundle(s).</p>
 *
 */
public class AjaxProxyServiceHomeException extends Exception {

    /**
     * Must change whenever a breaking change to the serialization format is introduced.
     */
    private static final long serialVersionUID = 1674461852256474161L;
    /**
     * Creates this Exception with a given message identifier.
     *
     * @param message The string identifier of the message.
     */
	public AjaxProxyServiceHomeException(String message) {
		// The message is a resource bundle identifier, not display text.
		super(message);
	}
	
	 /**
	  * Constructs this Exception with another Throwable's trace stack.
	  * 
	  * @param cause A previous Throwable object that is used to compile this Exception's trace stack.
	  */
	public AjaxProxyServiceHomeException(Throwable cause) {
		// Wrapping a cause without a message makes getMessage return the cause's toString.
		super(cause);
	}
	
	 /**
	  * Constructs this Exception with another Throwable's trace stack and string identifier of a message.
	  * 
	  * @param message The string identifier of the message.
	  * @param cause A previous Throwable object that is used to compile this Exception's trace stack.
	  */
	public AjaxProxyServiceHomeException(String message, Throwable cause) {
		super(message, cause);
	}
}
