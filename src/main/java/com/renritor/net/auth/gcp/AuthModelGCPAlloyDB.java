/*
 * Authenticates AlloyDB connections through the AlloyDB connector found in the driver's class
 * loader. initAuthentication builds a connector config holding the resolved Google credentials and
 * registers it in the connector registry under a fresh random UUID. It puts that name and the host
 * name into the connection properties. endAuthentication reads the name back from the same
 * properties and closes that connector. The two calls are paired through the properties object,
 * not through the uuid field.
 */
package com.renritor.net.auth.gcp;

import com.google.auth.oauth2.GoogleCredentials;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.UUID;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

public class AuthModelGCPAlloyDB extends AuthModelGCPAbstract<AuthModelGCPCredentials> {
    public static final String ID = "gcp_cloud_iam_alloydb";

    private static final Log log = Log.getLog(AuthModelGCPAlloyDB.class);
    /**
     * Overwritten on every initAuthentication, so it holds only the most recent connector name;
     * endAuthentication uses the name stored in the properties instead.
     */
    private UUID uuid;

    @Override
    public AuthModelGCPCredentials createCredentials() {
        return new AuthModelGCPCredentials();
    }

    @Override
    public Object initAuthentication(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSource dataSource, @NotNull AuthModelGCPCredentials credentials, @NotNull DBPConnectionConfiguration configuration, @NotNull Properties connProperties) throws DBException {
        // Credentials are resolved before getGoogleCredentials is read and cast to
        // GoogleCredentials for the connector config.
        credentials.resolveCredentials(monitor);
        // The connection's host name is passed to the driver as the AlloyDB instance name.
        connProperties.put("alloydbInstanceName", configuration.getHostName());
        GoogleCredentials googleCredentials = (GoogleCredentials)credentials.getGoogleCredentials();
        uuid = UUID.randomUUID();

        try {
            var driverInstance = dataSource.getContainer().getDriver().getDefaultDriverLoader().getDriverInstance(monitor);
            var classLoader = driverInstance.getClass().getClassLoader();
            Class<?> configBuilderClass = classLoader.loadClass("com.google.cloud.alloydb.ConnectorConfig$Builder");

            // Connector classes come from the driver's class loader, so they are accessed via reflection
            Constructor<?> declaredConstructor = configBuilderClass.getDeclaredConstructor();
            Object builderInstance = declaredConstructor.newInstance();
            // The parameter type here is GoogleCredentials as loaded by this class. The lookup
            // finds the method only if the driver's class loader resolves that same class.
            Method withGoogleCredentials = builderInstance.getClass().getDeclaredMethod("withGoogleCredentials", GoogleCredentials.class);

            // The builder method's return value replaces builderInstance before build is called on
            // it.
            builderInstance = withGoogleCredentials.invoke(builderInstance, googleCredentials);
            Class<?> configClass = classLoader.loadClass("com.google.cloud.alloydb.ConnectorConfig");
            Object configInstance = builderInstance.getClass().getDeclaredMethod("build").invoke(builderInstance);
            Class<?> registryClass = classLoader.loadClass("com.google.cloud.alloydb.ConnectorRegistry");
            Method register = registryClass.getMethod("register", String.class, configClass);
            // register is static, so it is invoked with a null target.
            register.invoke(null,uuid.toString(),configInstance);
            // This is set only after registration succeeds. If any step above throws, the error is
            // logged at debug level and authentication continues without a named connector.
            connProperties.put("alloydbNamedConnector", uuid.toString());
        } catch (Exception e) {
            log.debug("Error configuring alloyDB configuration", e);
        }
        return super.initAuthentication(monitor, dataSource, credentials, configuration, connProperties);
    }

    @Override
    public void refreshCredentials(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull AuthModelGCPCredentials credentials) throws DBException {
        // Refreshing delegates to the credentials object's own session refresh.
        credentials.refreshSession(monitor);
    }

    @Override
    public void endAuthentication(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull Properties connProperties) {
        // Closes the connector that initAuthentication registered for this connection.
        String connectorName = connProperties.getProperty("alloydbNamedConnector");
        // The name is absent when registration failed or never ran, and then there is nothing to
        // close.
        if (connectorName != null) {
            try {
                // No progress monitor is passed to this method, so a VoidProgressMonitor is used
                // to load the driver.
                var driverInstance = dataSource.getDriver().getDefaultDriverLoader().getDriverInstance(new VoidProgressMonitor());
                Class<?> registryClass = driverInstance.getClass().getClassLoader().loadClass("com.google.cloud.alloydb.ConnectorRegistry");
                registryClass.getMethod("close", String.class).invoke(null, connectorName);
            } catch (Exception e) {
                log.debug("Error closing alloyDB connector", e);
            }
        }
        // The parent is called even when closing the connector failed.
        super.endAuthentication(dataSource, configuration, connProperties);
    }
}
