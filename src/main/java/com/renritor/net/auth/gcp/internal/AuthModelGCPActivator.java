/*
 * OSGi bundle activator that keeps a static reference to itself and a preference store backed by
 * the bundle. Both are set in start and cleared in stop. Between those calls, getDefault and
 * getPreferenceStore return them; outside that window they throw NullPointerException with "Bundle
 * was stopped".
 */
package com.renritor.net.auth.gcp.internal;

import java.util.Objects;

import org.jkiss.dbeaver.model.impl.preferences.BundlePreferenceStore;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class AuthModelGCPActivator implements BundleActivator {

    private static AuthModelGCPActivator activator;
    private DBPPreferenceStore preferenceStore;

    public AuthModelGCPActivator() {
    }

    @Override
    public void start(BundleContext context) {
        activator = this;
        preferenceStore = new BundlePreferenceStore(context.getBundle());
    }

    @Override
    public void stop(BundleContext context) {
        preferenceStore = null;
        activator = null;

    }

    public static AuthModelGCPActivator getDefault() {
        return Objects.requireNonNull(activator, "Bundle was stopped");
    }

    public DBPPreferenceStore getPreferenceStore() {
        return Objects.requireNonNull(preferenceStore, "Bundle was stopped");
    }
}
