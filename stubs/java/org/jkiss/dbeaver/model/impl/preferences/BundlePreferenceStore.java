/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.impl.preferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.osgi.framework.Bundle;

/**
 * A bundle's preferences, kept in memory.
 */
public class BundlePreferenceStore implements DBPPreferenceStore {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public BundlePreferenceStore(Bundle bundle) {
    }

    @Override
    public String getString(String name) {
        return values.get(name);
    }

    @Override
    public void setValue(String name, String value) {
        values.put(name, value);
    }
}
