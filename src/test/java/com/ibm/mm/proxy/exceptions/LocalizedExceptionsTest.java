/*
 * Checks that two exception types look up their message id in a resource bundle and fall back to
 * the id itself when the bundle has no such key. It also checks that a configuration exception
 * built from a cause reports the cause's toString.
 */
package com.ibm.mm.proxy.exceptions;

import static org.junit.Assert.assertEquals;

import com.ibm.mashups.proxy.exceptions.AjaxProxyConfigurationException;

import java.util.Locale;

import org.junit.Test;

/** Exceptions carrying a message id of Messages.properties. */
public class LocalizedExceptionsTest {

    @Test
    public void knownIdGivesItsTextAndUnknownIdItself() {
        assertEquals("The target host name is unknown.", new LocalizedProxyIOException("proxy_ui_unknown_host_name_0", Locale.ENGLISH).getMessage());
        // An unknown id raises no error; the id itself becomes the message.
        assertEquals("no_such_id", new LocalizedProxyIOException("no_such_id").getMessage());

        assertEquals("The proxy configuration could not be loaded.", new AjaxProxyConfigurationException("proxy_configuration_not_loaded_0").getMessage());
        assertEquals("no_such_id", new AjaxProxyConfigurationException("no_such_id").getLocalizedMessage());
    }

    @Test
    public void configurationExceptionWithoutIdTellsItsCause() {
        assertEquals("java.io.IOException: gone", new AjaxProxyConfigurationException(new java.io.IOException("gone")).getMessage());
    }
}
