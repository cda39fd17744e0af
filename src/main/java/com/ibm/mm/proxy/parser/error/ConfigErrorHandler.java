package com.ibm.mm.proxy.parser.error;

import com.ibm.mm.proxy.Constants;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A ConfigErrorHandler is used to catch errors during the specified operation.
 * Warnings and recoverable errors are only logged; fatal errors are logged
 * and rethrown.
 */
public class ConfigErrorHandler implements ErrorHandler, Constants {

    protected static final String COPYRIGHT =
        "Licensed Materials - Property of Example Corp., , (C) 5724-U69 Copyright Example Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private final static String LOG_CLASS = ConfigErrorHandler.class.getName();
    private final static Logger LOGGER =
        Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

    // Member variables
    private boolean errorOccured = false;
    /**
     * Both flags are only ever set, never cleared, so an instance used for several parses keeps
     * reporting earlier errors.
     */
    private boolean fatalErrorOccured = false;

    /**
     * Receive notification of a recoverable error.
     * 
     * @param exception
     *            either SAXParser or the application can recover from this
     *            exception
     * @throws SAXException
     *             see description of underlying exception
     */
    public void error(SAXParseException exception) throws SAXException {
        // Recoverable errors are logged at WARNING, not SEVERE, and parsing continues. Callers
        // must check errorOccured() afterwards to see whether the configuration was invalid.
        logError(Level.WARNING, exception);
        errorOccured = true;
    }

    /**
     * Receive notification of a non-recoverable error.
     * 
     * @param exception
     *            the SAXParser can not recover from this exception
     * @throws SAXException
     *             see description of underlying exception
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        logError(Level.SEVERE, exception);
        fatalErrorOccured = true;
        // Rethrowing ends the parse. The flag is set first, so fatalErrorOccured() still reads
        // true even if a caller catches the exception.
        throw exception;
    }

    /**
     * Receive notification of a warning.
     * 
     * @param exception
     *            either SAXParser or the application can recover from this
     *            exception
     * @throws SAXException
     *             see description of underlying exception
     */
    public void warning(SAXParseException exception) throws SAXException {
        logError(Level.WARNING, exception);
    }

    private void logError(Level severity, SAXParseException exception) {
        // The message key takes two parameters, in this order: the line number and then the
        // parser's message.
        LOGGER.log(
            severity,
            "proxy_parser_validation_error_2",
            new Object[]{Integer.valueOf(exception.getLineNumber()),
                exception.getMessage()});
    }

    /**
     * Returns true if an error occurred during the parsing process.
     * 
     * @return errorOccured
     */
    public boolean errorOccured() {
        return errorOccured;
    }

    /**
     * Returns true if a fatal error occurred during the parsing process.
     * 
     * @return fatalErrorOccured
     */
    public boolean fatalErrorOccured() {
        return fatalErrorOccured;
    }

}
