package com.renritor.model;

import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * Data source container that can read its connection parameters from an external provider.
 */
public interface DBPDataSourceContainerPro extends DBPDataSourceContainer {

    /**
     * Null when the data source reads no external parameters.
     */
    @Nullable
    DBPDatasourceExternalParameters getExternalParametersConfig();
}
