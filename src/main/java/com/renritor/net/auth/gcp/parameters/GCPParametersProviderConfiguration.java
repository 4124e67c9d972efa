/*
 * Per-datasource settings for the Secret Manager parameters provider: project, credentials object
 * and a global flag. The @Property getters drive an editor. Auth type and service-account config
 * are not fields of their own but read from and write into the credentials object. valid requires
 * base validity, a non-empty project and non-null credentials.
 */
package com.renritor.net.auth.gcp.parameters;

import com.renritor.model.datasource.parameters.DBPParametersConfiguration;
import com.renritor.net.auth.gcp.AuthModelGCPCredentials;
import com.renritor.net.auth.gcp.GCPAuthType;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.meta.IPropertyValueListProvider;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

/**
 * Configuration of the provider to receive credentials from GCP Secret Manager
 */
public class GCPParametersProviderConfiguration extends DBPParametersConfiguration {
    /**
     * Can become null through setCredentials(null), which is why the credential-backed accessors
     * check for null.
     */
    private AuthModelGCPCredentials credentials;
    @Nullable
    private String project;

    /**
     * Held as a nullable Boolean; isGlobalConfiguration treats null as false.
     */
    @Nullable
    private Boolean globalConfiguration = null;

    /**
     * Constructor creates object by external parameters id - which stores secret name required to read appropriate secret
     *
     * @param configId external parameters id
     */
    public GCPParametersProviderConfiguration(String configId) {
        this(configId, new AuthModelGCPCredentials());
    }

    protected GCPParametersProviderConfiguration(String configId, AuthModelGCPCredentials credentials) {
        super(GCPParametersProvider.GCP_SECRET_MANAGER_PARAMETERS_PROVIDER_ID, configId);
        setCredentials(credentials);
    }

    @Property(required = true, order = 1)
    @Nullable
    public String getProject() {
        return project;
    }

    public void setProject(@Nullable String project) {
        this.project = project;
    }

    /**
     * Clears the project and reports whether one had been set, for example true after
     * setProject("p").
     */
    public boolean removeProject() {
        boolean projectPresent = this.project != null;
        this.project = null;
        return projectPresent;
    }


    public AuthModelGCPCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(AuthModelGCPCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Exposes the auth type's title, not the enum, and returns "" when there are no credentials.
     */
    @Property(order = 2, listProvider = GCPAuthTypeListProvider.class, features = {"large"})
    public String getAuthType() {
        if (getCredentials() == null) {
            return "";
        }
        return getCredentials().getAuthType().getTitle();
    }

    /**
     * Creates credentials on demand and matches by exact title. An unknown title leaves the
     * current auth type unchanged.
     */
    public synchronized void setAuthType(String authType) {
        if (credentials == null) {
            credentials = new AuthModelGCPCredentials();
        }
        for (GCPAuthType type : GCPAuthType.values()) {
            if (type.getTitle().equals(authType)) {
                credentials.setAuthType(type);
                break;
            }
        }
    }

    /**
     * The hideExpr shows this field only while the auth type title is 'Key file'.
     */
    @Property(features = "file", password = true, order = 3, hideExpr = "object.authType != 'Key file'")
    public String getServiceAccountConfig() {
        if (getCredentials() == null) {
            return null;
        }
        return credentials.getServiceAccountConfig();
    }

    /**
     * With null credentials the value is dropped, whereas setAuthType would create credentials
     * instead.
     */
    public void setServiceAccountConfig(String serviceAccountConfig) {
        if (getCredentials() == null) {
            return;
        }
        credentials.setServiceAccountConfig(serviceAccountConfig);

    }

    @Property(order = 4, requiredFeatures = {"distributed"})
    public boolean isGlobalConfiguration() {
        return globalConfiguration != null && globalConfiguration;
    }

    public void setGlobalConfiguration(boolean isGlobal) {
        this.globalConfiguration = isGlobal;
    }

    /**
     * Limits the auth-type editor to the titles below and disallows free text.
     */
    public static class GCPAuthTypeListProvider implements IPropertyValueListProvider<GCPParametersProviderConfiguration> {

        @Override
        public boolean allowCustomValue() {
            return false;
        }

        @Override
        public Object[] getPossibleValues(GCPParametersProviderConfiguration object) {
            return getAuthTypeTittles().toArray(new String[0]);
        }

        @NotNull
        protected List<String> getAuthTypeTittles() {
            List<String> applicableAuthTypes = new ArrayList<>();
            applicableAuthTypes.add(GCPAuthType.DEFAULT.getTitle());
            applicableAuthTypes.add(GCPAuthType.SERVICE_ACCOUNT.getTitle());
            if (!DBWorkbench.getPlatform().getApplication().isMultiuser()) {
                applicableAuthTypes.add(GCPAuthType.SSO_OVER_CLI.getTitle());
                applicableAuthTypes.add(GCPAuthType.PREGENERATED_OAUTH.getTitle());
            }
            return applicableAuthTypes;
        }
    }

    @Override
    public boolean valid() {
        // An empty project fails here as well as a null one, so a project of "" makes the
        // configuration invalid.
        return super.valid() && CommonUtils.isNotEmpty(getProject()) && validCredentials();
    }

    public boolean validCredentials() {
        return getCredentials() != null;
    }
}
