/*
 * Checked exception built on the standard InstantiationException, which has no constructor taking
 * a cause, so the Throwable variant attaches its cause after construction.
 */
package com.ibm.mm.proxy.connection.exception;

/**
 * Thrown when a stream or connection filter could not be instantiated.
 */
public class ChainInstantiationException extends InstantiationException {
    /**
     * Serialization
     */
    private static final long serialVersionUID = -4533185884510343919L;

    protected static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft, " //$NON-NLS-1$
        + ", (C) 5724-U69 Copyright Examplesoft Corp. 2008, 2010 - All Rights reserved. " //$NON-NLS-1$
        + "US Government Users Restricted Rights - " //$NON-NLS-1$
        + "Use, duplication or disclosure restricted by GSA ADP " //$NON-NLS-1$
        + "Schedule Contract with Examplesoft Corp."; //$NON-NLS-1$

    public ChainInstantiationException() {
        super();
    }

    public ChainInstantiationException(String message) {
        super(message);
    }

    public ChainInstantiationException(Throwable cause) {
        super();
        // initCause is allowed only once and only while no cause is set; super() leaves the cause
        // unset, so this first call succeeds.
        initCause(cause);
    }

}
