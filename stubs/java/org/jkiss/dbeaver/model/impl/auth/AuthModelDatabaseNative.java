/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.impl.auth;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * An auth model: the host loads its credentials, lets it fill the driver properties before a
 * connect and saves the credentials back.
 */
public abstract class AuthModelDatabaseNative<T extends AuthModelDatabaseNativeCredentials> {

    public abstract T createCredentials();

    public T loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        return createCredentials();
    }

    public void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, T credentials) {
    }

    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, T credentials, DBPConnectionConfiguration configuration, Properties connectProps) throws DBException {
        return credentials;
    }

    public void endAuthentication(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, Properties connectProps) {
    }

    public void refreshCredentials(DBRProgressMonitor monitor, DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, T credentials) throws DBException {
    }
}
