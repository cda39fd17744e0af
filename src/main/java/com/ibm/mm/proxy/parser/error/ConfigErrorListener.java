package com.ibm.mm.proxy.parser.error;

import com.ibm.mm.proxy.Constants;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Counterpart of ConfigErrorHandler for XSLT transformations. Warnings and recoverable errors are
 * logged and recorded.
 */
public class ConfigErrorListener implements ErrorListener, Constants {

    protected final static String COPYRIGHT =
        "Licensed Materials - Property of Example Corp., , (C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private final static String LOG_CLASS =
        ConfigErrorListener.class.getName();
    private final static Logger LOGGER =
        Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

    // Member variables
    private boolean errorOccured = false;
    /**
     * Both flags are only ever set, never cleared, so an instance reused across transformations
     * keeps reporting earlier errors.
     */
    private boolean fatalErrorOccured = false;

    /**
     * Receive notification of a recoverable error.
     * 
     * @param exception
     *            either the transformer or the application can recover from
     *            this exception
     * @throws TransformerException
     *             see description of underlying exception
     */
    public void error(TransformerException exception)
        throws TransformerException {
        logError(Level.WARNING, exception);
        errorOccured = true;
    }

    /**
     * Receive notification of a non-recoverable error.
     * 
     * @param exception
     *            the transformer can not recover from this exception
     * @throws TransformerException
     *             see description of underlying exception
     */
    public void fatalError(TransformerException exception)
        throws TransformerException {
        logError(Level.SEVERE, exception);
        // Unlike ConfigErrorHandler, the exception is not rethrown, so whether the transformation
        // stops is left to the transformer. Callers must check fatalErrorOccured() to detect it.
        fatalErrorOccured = true;
    }

    /**
     * Receive notification of a warning.
     * 
     * @param exception
     *            either the transformer or the application can recover from
     *            this exception
     * @throws TransformerException
     *             see description of underlying exception
     */
    public void warning(TransformerException exception)
        throws TransformerException {
        logError(Level.WARNING, exception);
    }

    private void logError(Level severity, TransformerException exception) {
        // Only the message is logged, with no location. The message key takes a single parameter.
        LOGGER.log(severity, "proxy_parser_transformation_error_1",
            exception.getMessage());
    }

    /**
     * Returns true if an error occurred during the transformation process.
     * 
     * @return errorOccured
     */
    public boolean errorOccured() {
        return errorOccured;
    }

    /**
     * Returns true if a fatal error occurred during the transformation process.
     * 
     * @return fatalErrorOccured
     */
    public boolean fatalErrorOccured() {
        return fatalErrorOccured;
    }

}
