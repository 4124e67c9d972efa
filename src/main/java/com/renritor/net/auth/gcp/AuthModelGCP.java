package com.renritor.net.auth.gcp;

import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Base of the models that pass their credentials to the driver as connection properties.
 */
public class AuthModelGCP extends AuthModelGCPAbstract<AuthModelGCPSimpleCredentials> {

    @Override
    public AuthModelGCPSimpleCredentials createCredentials() {
        return new AuthModelGCPSimpleCredentials();
    }

    /**
     * Hands the credentials, secured ones included, to the driver's properties.
     */
    @Override
    public Object initAuthentication(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSource dataSource, @NotNull AuthModelGCPSimpleCredentials credentials, @NotNull DBPConnectionConfiguration configuration, @NotNull Properties connectProps) throws DBException {
        collectConnectionProperties(dataSource.getContainer(), credentials, configuration, connectProps, true);
        return super.initAuthentication(monitor, dataSource, credentials, configuration, connectProps);
    }

    /**
     * Puts the driver properties of the credentials into connectProps. Secured values are added only
     * when collectSecuredProps is set. Subclasses add their driver's properties and call super.
     */
    public void collectConnectionProperties(
        @NotNull DBPDataSourceContainer dataSourceContainer,
        @Nullable AuthModelGCPSimpleCredentials credentials,
        @NotNull DBPConnectionConfiguration configuration,
        @NotNull Properties connectProps,
        boolean collectSecuredProps)
    {
    }
}
