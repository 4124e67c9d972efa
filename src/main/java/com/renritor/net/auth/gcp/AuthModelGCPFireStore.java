/*
 * Firestore variant of the GCP auth model. When secured properties are collected and a
 * service-account key is configured, it copies the key file path and key text into driver
 * properties, then lets the parent add its own.
 */
package com.renritor.net.auth.gcp;

import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.CommonUtils;

/**
 * GCP Firestore authentication provider
 */
public class AuthModelGCPFireStore extends AuthModelGCP {

    public static final String ID = "gcp_cloud_iam_firestore";

    public static final String PROP_CONFIG_FILE = "credentialsFile";
    public static final String PROP_CONFIG_DATA = "credentials";
    public static final String PROP_PROJECT_ID = "projectId";


    @Override
    public void collectConnectionProperties(
        @NotNull DBPDataSourceContainer dataSourceContainer,
        @Nullable AuthModelGCPSimpleCredentials credentials,
        @NotNull DBPConnectionConfiguration configuration,
        @NotNull Properties connProperties,
        boolean collectSecuredProps)
    {
        // Other auth types, null credentials or non-secured collection add nothing here; when both
        // path and text are set, both keys are added.
        if (collectSecuredProps && credentials != null && credentials.getAuthType() == GCPAuthType.SERVICE_ACCOUNT) {
            if (CommonUtils.isNotEmpty(credentials.getServiceAccountConfigPath())) {
                connProperties.put(PROP_CONFIG_FILE, credentials.getServiceAccountConfigPath());
            }
            if (CommonUtils.isNotEmpty(credentials.getServiceAccountConfig())) {
                connProperties.put(PROP_CONFIG_DATA, credentials.getServiceAccountConfig());
            }
        }
        super.collectConnectionProperties(dataSourceContainer, credentials, configuration, connProperties, collectSecuredProps);
    }
}
