/*
 * Supplies datasource parameters read from Secret Manager. readParameters takes the datasource's
 * external-parameters config and resolves this provider's configuration from it. It then delegates
 * to readSecret, which checks credentials and project before calling GCPAuthUtils.readSecret with
 * the secret name from the datasource config. A datasource without external parameters yields
 * null.
 */
package com.renritor.net.auth.gcp.parameters;

import com.renritor.model.DBPDataSourceContainerPro;
import com.renritor.model.datasource.parameters.DBPAbstractParametersProvider;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.net.auth.gcp.GCPAuthUtils;

import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class GCPParametersProvider extends DBPAbstractParametersProvider<GCPParametersProviderConfiguration> {
    public static final String GCP_SECRET_MANAGER_PARAMETERS_PROVIDER_ID = "gcp-secret-manager-parameters-provider";

    public Map<String, ?> readParameters(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSourceContainerPro dataSourceDescriptor) throws DBException {

        DBPDatasourceExternalParameters datasourceParametersConfig = dataSourceDescriptor.getExternalParametersConfig();
        if (datasourceParametersConfig == null) {
            return null;
        }
        GCPParametersProviderConfiguration gcpSmConfig = getConfiguration(datasourceParametersConfig, GCPParametersProviderConfiguration.class);
        return readSecret(gcpSmConfig, datasourceParametersConfig);
    }

    /**
     * Only null values are rejected here, so an empty project string still reaches the secret
     * lookup.
     */
    protected static Map<String, Object> readSecret(GCPParametersProviderConfiguration gcpSmConfig, DBPDatasourceExternalParameters datasourceParametersConfig) throws DBException {
        if (gcpSmConfig.getCredentials() == null) {
            throw new DBException("Credentials not provided");
        }
        if (gcpSmConfig.getProject() == null) {
            throw new DBException("Project not provided");
        }

        // Any failure, whether from credentials, network or parsing, is rethrown as DBException
        // naming the secret. An empty secret payload comes back as null rather than an error.
        try {
            return GCPAuthUtils.readSecret(
                gcpSmConfig.getProject(),
                datasourceParametersConfig.getSecretName(),
                gcpSmConfig.getCredentials());
        } catch (Exception e) {
            throw new DBException("Error reading secret " + datasourceParametersConfig.getSecretName() + " from GCP Secret Manager", e);
        }
    }

    @Override
    public GCPParametersProviderConfiguration createDefaultConfiguration() {
        // The default carries an empty config id, fresh credentials and no project.
        return new GCPParametersProviderConfiguration("");
    }
}
