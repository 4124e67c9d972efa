/*
 * Translates GCP credentials into BigQuery driver properties. Each auth type maps to an OAuthType
 * code: 0 for a service account, 2 for token-based types, 3 for default credentials. When secured
 * properties are requested, the key file data, refresh-token triple or access token is added. The
 * parent then adds its own properties. initAuthentication resolves the credentials before handing
 * over to the parent.
 */
package com.renritor.net.auth.gcp;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class AuthModelGCPBigquery extends AuthModelGCP {

    private static final Log log = Log.getLog(AuthModelGCPBigquery.class);

    public static final String ID = "gcp_cloud_iam_bigquery";

    @Override
    public Object initAuthentication(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSource dataSource, @NotNull AuthModelGCPSimpleCredentials credentials, @NotNull DBPConnectionConfiguration configuration, @NotNull Properties connectProps) throws DBException {
        credentials.resolveCredentials(monitor);
        return super.initAuthentication(monitor, dataSource, credentials, configuration, connectProps);
    }

    @Override
    public void collectConnectionProperties(@NotNull DBPDataSourceContainer dataSourceContainer, @NotNull AuthModelGCPSimpleCredentials credentials, @NotNull DBPConnectionConfiguration configuration, @NotNull Properties connectProps, boolean collectSecuredProps) {
        // Auth types without a case here add no driver properties of their own.
        switch (credentials.getAuthType()) {
            case SERVICE_ACCOUNT -> {
                if (collectSecuredProps) {
                    // The service account path and key text are added only when secured properties
                    // are requested. The OAuth type is set in either case.
                    readKeyFileInfo(credentials, connectProps);
                }
                // putIfAbsent keeps an OAuthType already present in the properties; the other
                // cases overwrite it with put.
                connectProps.putIfAbsent(AuthModelGCPConstants.DRIVER_PROP_OAUTH_TYPE, "0");
            }
            case SSO_OVER_CLI, PREGENERATED_OAUTH, SESSION_CREDENTIALS -> {
                connectProps.put(AuthModelGCPConstants.DRIVER_PROP_OAUTH_TYPE, "2");
                if (collectSecuredProps) {
                    // The refresh token, client id and client secret are added only together. If
                    // any of the three is empty, none of them is added.
                    if (CommonUtils.isNotEmpty(credentials.getClientId()) &&
                            CommonUtils.isNotEmpty(credentials.getClientSecret()) &&
                            CommonUtils.isNotEmpty(credentials.getRefreshToken())) {
                        connectProps.put(AuthModelGCPConstants.DRIVER_PROP_OAUTH_REFRESH_TOKEN, credentials.getRefreshToken());
                        connectProps.put(AuthModelGCPConstants.DRIVER_PROP_OAUTH_CLIENT_ID, credentials.getClientId());
                        connectProps.put(AuthModelGCPConstants.DRIVER_PROP_OAUTH_CLIENT_SECRET, credentials.getClientSecret());
                    }
                    // The token is added on its own, whether or not the refresh-token triple was
                    // added.
                    if (CommonUtils.isNotEmpty(credentials.getToken())) {
                        connectProps.put(AuthModelGCPConstants.DRIVER_PROP_OAUTH_ACCESS_TOKEN, credentials.getToken());
                    }
                }
            }
            case ACCESS_TOKEN -> {
                connectProps.put(AuthModelGCPConstants.DRIVER_PROP_OAUTH_TYPE, "2");
                // This case reads getAccessToken, the field edited for ACCESS_TOKEN, not getToken
                // used by the session and SSO types.
                if (collectSecuredProps && CommonUtils.isNotEmpty(credentials.getAccessToken())) {
                    connectProps.put(AuthModelGCPConstants.DRIVER_PROP_OAUTH_ACCESS_TOKEN, credentials.getAccessToken());
                }
            }
            case DEFAULT -> {
                // Default credentials need only the type code and no secrets.
                connectProps.put(AuthModelGCPConstants.DRIVER_PROP_OAUTH_TYPE, "3");
            }
        }


        // The parent runs after the values above are set.
        super.collectConnectionProperties(dataSourceContainer, credentials, configuration, connectProps, collectSecuredProps);
    }

    private void readKeyFileInfo(AuthModelGCPSimpleCredentials credentials, Properties connectProps) {
        // The key file path is passed as is whenever it is non-empty, independent of the inline
        // key text.
        if (!CommonUtils.isEmpty(credentials.getServiceAccountConfigPath())) {
            connectProps.put(AuthModelGCPConstants.DRIVER_PROP_OAUTH_PVT_KEY_PATH, credentials.getServiceAccountConfigPath());
        }
        String accountConfig = credentials.getServiceAccountConfig();
        if (!CommonUtils.isEmpty(accountConfig)) {
            try {
                // The inline key may be Base64 or raw JSON. Raw JSON such as {"client_email":...}
                // contains characters outside the Base64 alphabet, so decoding throws and the text
                // is kept unchanged.
                accountConfig = new String(Base64.getDecoder().decode(accountConfig), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // Not Base64-encoded: use the text as is
            }
            try {
                // JSON is parsed only to read client_email. A parse failure is logged, and the key
                // text is still passed on below.
                Map<String, Object> cfgMap = JSONUtils.parseMap(JSONUtils.GSON, new StringReader(accountConfig));
                String clientEmail = JSONUtils.getString(cfgMap, "client_email");
                if (!CommonUtils.isEmpty(clientEmail)) {
                    connectProps.put(AuthModelGCPConstants.DRIVER_PROP_OAUTH_SERVICE_ACCT_EMAIL, clientEmail);
                }
            } catch (Exception e) {
                log.debug("Error parsing key file", e);
            }
            // The key text, decoded when it was Base64, is added whether or not the email could be
            // read.
            connectProps.put(AuthModelGCPConstants.DRIVER_PROP_OAUTH_PVT_KEY, accountConfig);
        }
    }

    @Override
    @NotNull
    public AuthModelGCPSimpleCredentials loadCredentials(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration) {
        return super.loadCredentials(dataSource, configuration);
    }
}
