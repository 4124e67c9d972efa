package com.renritor.model.datasource.parameters;

import org.jkiss.code.NotNull;

/**
 * Reads data source parameters from an external source with configurations of type T.
 */
public abstract class DBPAbstractParametersProvider<T extends DBPParametersConfiguration> {

    /**
     * The configuration that the data source holds when it is a T, else a default one.
     */
    @NotNull
    public T getConfiguration(@NotNull DBPDatasourceExternalParameters externalParameters, @NotNull Class<T> type) {
        DBPParametersConfiguration configuration = externalParameters.getConfiguration();
        if (type.isInstance(configuration)) {
            return type.cast(configuration);
        }
        return createDefaultConfiguration();
    }

    @NotNull
    public abstract T createDefaultConfiguration();
}
