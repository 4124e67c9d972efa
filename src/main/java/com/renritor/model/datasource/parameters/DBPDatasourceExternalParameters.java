package com.renritor.model.datasource.parameters;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * What a data source keeps to read its parameters from an external provider: the provider's
 * configuration and the name of the secret that holds the parameters.
 */
public class DBPDatasourceExternalParameters {
    @Nullable
    private final DBPParametersConfiguration configuration;
    @NotNull
    private final String secretName;

    public DBPDatasourceExternalParameters(@Nullable DBPParametersConfiguration configuration, @NotNull String secretName) {
        this.configuration = configuration;
        this.secretName = secretName;
    }

    @Nullable
    public DBPParametersConfiguration getConfiguration() {
        return configuration;
    }

    @NotNull
    public String getSecretName() {
        return secretName;
    }
}
