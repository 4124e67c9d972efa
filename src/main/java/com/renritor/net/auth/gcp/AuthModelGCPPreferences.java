/*
 * Gives access to the plugin's preference store; GCP_CLI_EXECUTABLE names the command used in
 * place of the default gcloud call.
 */
package com.renritor.net.auth.gcp;

import com.renritor.net.auth.gcp.internal.AuthModelGCPActivator;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

/**
 * GCP auth preferences
 */
public class AuthModelGCPPreferences {

    public static final String GCP_CLI_EXECUTABLE = "gcp.cli.executable";

    public static DBPPreferenceStore getPreferences() {
        return AuthModelGCPActivator.getDefault().getPreferenceStore();
    }
}
