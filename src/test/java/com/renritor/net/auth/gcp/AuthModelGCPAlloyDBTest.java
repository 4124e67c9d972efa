package com.renritor.net.auth.gcp;

import host.HostExample;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.junit.jupiter.api.Test;

import static com.renritor.net.auth.gcp.TestInput.*;
import static org.junit.jupiter.api.Assertions.*;

class AuthModelGCPAlloyDBTest {

    @Test
    void registersNamedConnectorAndClosesItAtEnd() throws Exception {
        String instance = "projects/demo/locations/us-central1/clusters/c1/instances/i1";
        Properties input = props("model", AuthModelGCPAlloyDB.ID, "host", instance, "driver.class", "org.postgresql.Driver",
            "gcp.authType", "SERVICE_ACCOUNT", "gcp.sa_config_path", keyFile());
        HostExample.startPlugin(input);
        HostExample.Container container = new HostExample.Container(input);
        DBPConnectionConfiguration configuration = HostExample.configuration(input);
        AuthModelGCPAlloyDB model = new AuthModelGCPAlloyDB();
        Properties connectProps = new Properties();
        DBRProgressMonitor monitor = new VoidProgressMonitor();
        model.initAuthentication(monitor, () -> container, model.loadCredentials(container, configuration), configuration, connectProps);

        assertEquals(instance, connectProps.get("alloydbInstanceName"));
        Method close = container.getDefaultDriverLoader().getDriverInstance(monitor).getClass().getClassLoader()
            .loadClass("com.google.cloud.alloydb.ConnectorRegistry").getMethod("close", String.class);
        Object connectorName = connectProps.get("alloydbNamedConnector");
        assertNotNull(connectorName);
        model.endAuthentication(container, configuration, connectProps);
        assertThrows(InvocationTargetException.class, () -> close.invoke(null, connectorName), "closed by endAuthentication");
    }
}
