/*
 * Adds service account key data to Bigtable driver properties, sending the key file path as
 * credentialsFile and the inline key text as credentials. Both are added only when secured
 * properties are requested and the auth type is SERVICE_ACCOUNT. In every case the parent's
 * collectConnectionProperties runs afterwards.
 */
package com.renritor.net.auth.gcp;

import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.CommonUtils;

public class AuthModelGCPBigtable extends AuthModelGCP {

    public static final String ID = "gcp_cloud_iam_bigtable";

    /**
     * These three names are Bigtable driver property names; only the file and data names are used
     * in this class.
     */
    public static final String PROP_CONFIG_FILE = "credentialsFile";
    public static final String PROP_CONFIG_DATA = "credentials";
    public static final String PROP_PROJECT_ID = "projectId";

    @Override
    public void collectConnectionProperties(
            @NotNull DBPDataSourceContainer dataSourceContainer,
            @NotNull AuthModelGCPSimpleCredentials credentials,
            @NotNull DBPConnectionConfiguration configuration,
            @NotNull Properties connectProps,
            boolean collectSecuredProps
    ) {
        // Other auth types, or a request without secured properties, add nothing here.
        if (collectSecuredProps && credentials != null && credentials.getAuthType() == GCPAuthType.SERVICE_ACCOUNT) {
            if (!CommonUtils.isEmpty(credentials.getServiceAccountConfigPath())) {
                connectProps.put(PROP_CONFIG_FILE, credentials.getServiceAccountConfigPath());
            }
            // The path and the inline text are checked separately, so both can be set at once.
            if (!CommonUtils.isEmpty(credentials.getServiceAccountConfig())) {
                connectProps.put(PROP_CONFIG_DATA, credentials.getServiceAccountConfig());
            }
        }
        super.collectConnectionProperties(dataSourceContainer, credentials, configuration, connectProps, collectSecuredProps);
    }
}
