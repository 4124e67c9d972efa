/*
 * Spanner variant of the GCP auth model. Before authentication it resolves the credentials, then
 * runs the parent's step. When collecting secured properties, it maps each auth type to Spanner
 * driver keys: a key file path or encoded key text for service accounts, or an "oauthToken" for
 * token-based types, before the parent adds its own.
 */
package com.renritor.net.auth.gcp;

import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * GCP Spanner authentication provider
 */
public class AuthModelGCPSpanner extends AuthModelGCP {

    public static final String ID = "gcp_cloud_iam_spanner";

    private static final String PROP_ENABLE_ENCODED_CREDENTIALS = "ENABLE_ENCODED_CREDENTIALS";

    @Override
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, AuthModelGCPSimpleCredentials credentials, DBPConnectionConfiguration configuration, Properties connectProps) throws DBException {
        // Resolution runs before the parent step, so that step sees the credentials after
        // resolveCredentials has updated them.
        credentials.resolveCredentials(monitor);

        return super.initAuthentication(monitor, dataSource, credentials, configuration, connectProps);
    }

    @Override
    public void collectConnectionProperties(
        @NotNull DBPDataSourceContainer dataSourceContainer,
        @Nullable AuthModelGCPSimpleCredentials credentials,
        @NotNull DBPConnectionConfiguration configuration,
        @NotNull Properties connectProps,
        boolean collectSecuredProps)
    {
        if (collectSecuredProps && credentials != null) {
            if (credentials.getAuthType() == GCPAuthType.SERVICE_ACCOUNT) {
                if (CommonUtils.isNotEmpty(credentials.getServiceAccountConfigPath())) {
                    // The key file path goes under "credentials" and inline key text under
                    // "encodedCredentials"; both may be set together.
                    connectProps.put("credentials", credentials.getServiceAccountConfigPath());
                }
                if (CommonUtils.isNotEmpty(credentials.getServiceAccountConfig())) {
                    // This is a JVM-wide system property, so once set it stays "true" for every
                    // later connection in the process.
                    System.setProperty(PROP_ENABLE_ENCODED_CREDENTIALS, "true");
                    connectProps.put("encodedCredentials", credentials.getServiceAccountConfig());
                }
            } else if (credentials.getAuthType() == GCPAuthType.SESSION_CREDENTIALS || credentials.getAuthType() == GCPAuthType.SSO_OVER_CLI) {
                // Session, CLI sign-in and access token types all map to "oauthToken". An empty
                // token adds nothing.
                if (CommonUtils.isNotEmpty(credentials.getToken())) {
                    connectProps.put("oauthToken", credentials.getToken());
                }
            } else if (credentials.getAuthType() == GCPAuthType.ACCESS_TOKEN) {
                // Access-token auth sends the stored access token, not the transient one; DEFAULT
                // and PREGENERATED_OAUTH add no driver keys here.
                if (CommonUtils.isNotEmpty(credentials.getAccessToken())) {
                    connectProps.put("oauthToken", credentials.getAccessToken());
                }
            }
        }
        super.collectConnectionProperties(dataSourceContainer, credentials, configuration, connectProps, collectSecuredProps);
    }

}
