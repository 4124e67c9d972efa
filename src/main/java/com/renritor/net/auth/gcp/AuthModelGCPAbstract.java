/*
 * Fills Google Cloud credential objects from a connection's string auth properties and writes them
 * back. loadCredentials starts from the parent's result. It then fills the object from the
 * workspace session or from the stored property map. Last, it may overwrite the auth fields with
 * credentials kept in a connection runtime attribute. saveCredentials runs the other way: it
 * writes the object into a fresh map, sets each entry on the configuration, then calls the parent.
 * The two static helpers read and write the same keys from AuthModelGCPConstants, so a field added
 * to one must be added to the other.
 */
package com.renritor.net.auth.gcp;

import com.renritor.model.auth.SMAuthUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceOriginExternal;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

public abstract class AuthModelGCPAbstract<T extends AuthModelGCPCredentials> extends AuthModelDatabaseNative<T> {

    @NotNull
    @Override
    public T loadCredentials(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration) {
        T credentials = super.loadCredentials(dataSource, configuration);
        Map<String, String> properties = configuration.getAuthProperties();
        // The session path needs three things: a distributed platform, a single-user application,
        // and the session flag key present in the properties. Only the key's presence is checked,
        // not its value. Otherwise a non-empty map is read, and a null or empty map leaves the
        // parent's credentials as they are.
        if (DBWorkbench.isDistributed() && !DBWorkbench.getPlatform().getApplication().isMultiuser() && !CommonUtils.isEmpty(properties) && properties.containsKey(AuthModelGCPConstants.GCP_USE_SESSION_CREDENTIALS)) {
            updateCredentialsFromSession(credentials);
        } else if (!CommonUtils.isEmpty(properties)) {
            loadCredentialsFromMap(credentials, properties);
        }

        // In a multiuser application, runtime credentials are copied only for an externally
        // originated data source or for session credentials. In a single-user application they are
        // always copied when present.
        if (!DBWorkbench.getPlatform().getApplication().isMultiuser() || dataSource.getOrigin() instanceof DBPDataSourceOriginExternal || credentials.isSessionCredentials()) {
            copyCredentialsFromCloudSession(credentials, configuration);
        }

        return credentials;
    }

    private void copyCredentialsFromCloudSession(@NotNull T credentials, @NotNull DBPConnectionConfiguration configuration) {
        // The runtime attribute must hold an AuthModelGCPCredentials, since any other type fails
        // this cast; a missing attribute leaves the loaded values untouched.
        AuthModelGCPCredentials cloudCredentials = (AuthModelGCPCredentials) configuration.getRuntimeAttribute(AuthModelGCPConstants.IAM_CREDENTIALS);
        if (cloudCredentials == null) {
            return;
        }
        // The auth type is copied first, then only the fields that type uses. The other group
        // keeps the values loaded from properties or the session.
        credentials.setAuthType(cloudCredentials.getAuthType());
        if (cloudCredentials.getAuthType() == GCPAuthType.SERVICE_ACCOUNT) {
            credentials.setServiceAccountConfigPath(cloudCredentials.getServiceAccountConfigPath());
            credentials.setServiceAccountConfig(cloudCredentials.getServiceAccountConfig());
        } else {
            credentials.setToken(cloudCredentials.getToken());
            credentials.setClientId(cloudCredentials.getClientId());
            credentials.setClientSecret(cloudCredentials.getClientSecret());
            credentials.setRefreshToken(cloudCredentials.getRefreshToken());
            credentials.setSsoOverCli(cloudCredentials.isSsoOverCli());
        }
    }

    private void updateCredentialsFromSession(@NotNull T credentials) {
        // With no workspace session, or no google-openid data in it, the credentials stay as
        // loaded by the parent.
        SMSession mainSession = DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession();
        if (mainSession != null) {
            Map<String, Object> objectMap = SMAuthUtils.getCredentialsFromSession(mainSession, AuthModelGCPConstants.GOOGLE_OPENID);
            if (!CommonUtils.isEmpty(objectMap)) {
                GCPAuthUtils.updateCredentialsFromSessionData(objectMap, credentials);
            }
        }
    }

    public boolean supportsDatabaseUser() {
        return true;
    }

    @Override
    public void saveCredentials(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull T credentials) {
        // The map starts empty, so the remove calls in saveCredentialsToMap do nothing here. A key
        // they would remove is simply never set on the configuration, and the configuration's
        // earlier value for it is not changed here.
        Map<String, String> authProperties = new LinkedHashMap<>();
        saveCredentialsToMap(credentials, authProperties);
        for (Map.Entry<String, String> ap : authProperties.entrySet()) {
            configuration.setAuthProperty(ap.getKey(), ap.getValue());
        }

        super.saveCredentials(dataSource, configuration, credentials);
    }

    /**
     * This does nothing by default; the AlloyDB model overrides it to refresh the session.
     */
    @Override
    public void refreshCredentials(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull T credentials) throws DBException {
    }

    public static void loadCredentialsFromMap(AuthModelGCPCredentials credentials, Map<String, String> authProperties) {
        credentials.setAuthType(CommonUtils.valueOf(GCPAuthType.class, authProperties.get(AuthModelGCPConstants.GCP_AUTH_TYPE)));
        credentials.setServiceAccountConfigPath(authProperties.get(AuthModelGCPConstants.GCP_SERVICE_ACCOUNT_CONFIG_PATH));
        credentials.setServiceAccountConfig(authProperties.get(AuthModelGCPConstants.GCP_SERVICE_ACCOUNT_CONFIG));
        credentials.setClientId(authProperties.get(AuthModelGCPConstants.GCP_CLIENT_ID));
        credentials.setClientSecret(authProperties.get(AuthModelGCPConstants.GCP_CLIENT_SECRET));
        credentials.setRefreshToken(authProperties.get(AuthModelGCPConstants.GCP_REFRESH_TOKEN));
        // The access token has its own key and field, separate from the token copied from cloud
        // credentials.
        credentials.setAccessToken(authProperties.get(AuthModelGCPConstants.GCP_OAUTH_ACCESS_TOKEN));
        credentials.setSsoOverCli(CommonUtils.getBoolean(authProperties.get(AuthModelGCPConstants.GCP_SSO_OVER_CLI)));
        credentials.setProjectId(CommonUtils.toString(authProperties.get(AuthModelGCPConstants.GCP_DEFAULT_PROJECT)));
        // Called after every field is set, so the cache is cleared only once the object holds all
        // the new values.
        credentials.resetCache();
    }

    public static void saveCredentialsToMap(@NotNull AuthModelGCPCredentials credentials, @NotNull Map<String, String> authProperties) {
        // The auth type is stored by enum name, for example SERVICE_ACCOUNT as "SERVICE_ACCOUNT",
        // which loadCredentialsFromMap turns back into the enum.
        if (credentials.getAuthType() != null) {
            authProperties.put(AuthModelGCPConstants.GCP_AUTH_TYPE, credentials.getAuthType().name());
        } else {
            authProperties.remove(AuthModelGCPConstants.GCP_AUTH_TYPE);
        }
        // These six keys are put even when their value is null, so the target map must accept null
        // values.
        authProperties.put(AuthModelGCPConstants.GCP_SERVICE_ACCOUNT_CONFIG_PATH, credentials.getServiceAccountConfigPath());
        authProperties.put(AuthModelGCPConstants.GCP_SERVICE_ACCOUNT_CONFIG, credentials.getServiceAccountConfig());
        authProperties.put(AuthModelGCPConstants.GCP_CLIENT_ID, credentials.getClientId());
        authProperties.put(AuthModelGCPConstants.GCP_CLIENT_SECRET, credentials.getClientSecret());
        authProperties.put(AuthModelGCPConstants.GCP_REFRESH_TOKEN, credentials.getRefreshToken());
        authProperties.put(AuthModelGCPConstants.GCP_OAUTH_ACCESS_TOKEN, credentials.getAccessToken());
        // Only a true flag is stored, as "true". When it is false the key is dropped, and loading
        // reads the absent key through getBoolean.
        if (credentials.isSsoOverCli()) {
            authProperties.put(AuthModelGCPConstants.GCP_SSO_OVER_CLI, Boolean.TRUE.toString());
        } else {
            authProperties.remove(AuthModelGCPConstants.GCP_SSO_OVER_CLI);
        }
        // An empty or null project id removes the key instead of storing an empty string.
        if (CommonUtils.isEmpty(credentials.getProjectId())) {
            authProperties.remove(AuthModelGCPConstants.GCP_DEFAULT_PROJECT);
        } else {
            authProperties.put(AuthModelGCPConstants.GCP_DEFAULT_PROJECT, credentials.getProjectId());
        }
    }

    /**
     * False by default; a subclass returns true to enable access-token authentication.
     */
    public boolean supportsAccessTokenAuthentication() {
        return false;
    }
}
