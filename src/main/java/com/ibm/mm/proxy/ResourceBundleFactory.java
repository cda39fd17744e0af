/*
 * Hands out one resource bundle factory per locale: it creates a ResourceBundleFactoryImpl the
 * first time a locale is asked for and returns that same cached object afterwards.
 */
package com.ibm.mm.proxy;

import com.ibm.mm.proxy.util.ResourceBundleFactoryImpl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public abstract class ResourceBundleFactory {

    private static Map<Locale, ResourceBundleFactory> factories = new HashMap<Locale, ResourceBundleFactory>();
    
    public static ResourceBundleFactory getInstance(Locale locale) {
        // Locking the shared map makes the check and the put one step, so two threads asking for a
        // new locale get the same instance.
        synchronized(factories) {
            if(factories.containsKey(locale)) {
                return factories.get(locale);
            } else {
                ResourceBundleFactoryImpl resourceBundleFactoryImpl = new ResourceBundleFactoryImpl(locale);
                factories.put(locale, resourceBundleFactoryImpl);
                return resourceBundleFactoryImpl;
            }
        }
    }
    
    public abstract ResourceBundle getResourceBundle(String name);
    
}
