package com.renritor.net.auth.gcp.parameters;

import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.net.auth.gcp.TestInput;
import host.HostExample;
import secretmanager.SecretManagerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Secrets read through the real client from the Secret Manager stand-in in stubs/.
 */
class GCPParametersProviderTest {
    private static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();
    private static SecretManagerStandIn standIn;
    private static String keyJson;

    @BeforeAll
    static void startStandIn() throws Exception {
        Path secrets = Files.createTempDirectory("secrets");
        Files.createDirectories(secrets.resolve("demo"));
        Files.writeString(secrets.resolve("demo/db"), "{\"user\":\"alice\",\"password\":\"s3cret\"}");
        Files.writeString(secrets.resolve("demo/empty"), "");
        Path state = Path.of("target/secretmanager");
        standIn = new SecretManagerStandIn(secrets, state);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(standIn.getProxyPort()));
        System.setProperty("javax.net.ssl.trustStore", SecretManagerStandIn.trustStore(state).toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        keyJson = Base64.getEncoder().encodeToString(TestInput.keyJson().getBytes());
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.stop();
    }

    @Test
    void readsSecretWithKeyFile() throws Exception {
        assertEquals(List.of("password=s3cret", "user=alice"), HostExample.run("secret", input("db", "demo")));
    }

    @Test
    void errorPaths() throws Exception {
        assertNull(new GCPParametersProvider().readParameters(MONITOR, new HostExample.Container(new Properties())));
        assertNull(new GCPParametersProvider().readParameters(MONITOR, new HostExample.Container(input("empty", "demo"))));
        assertEquals("Project not provided", assertThrows(DBException.class, () -> HostExample.run("secret", input("db", null))).getMessage());
        DBException missing = assertThrows(DBException.class, () -> HostExample.run("secret", input("nope", "demo")));
        assertEquals("Error reading secret nope from GCP Secret Manager", missing.getMessage());
        assertTrue(missing.getCause().getMessage().contains("NOT_FOUND"), missing.getCause().getMessage());

        GCPParametersProviderConfiguration noCredentials = new GCPParametersProviderConfiguration("db");
        noCredentials.setProject("demo");
        noCredentials.setCredentials(null);
        HostExample.Container container = new HostExample.Container(new Properties()) {
            @Override
            public DBPDatasourceExternalParameters getExternalParametersConfig() {
                return new DBPDatasourceExternalParameters(noCredentials, "db");
            }
        };
        assertEquals("Credentials not provided", assertThrows(DBException.class, () -> new GCPParametersProvider().readParameters(MONITOR, container)).getMessage());
    }

    @Test
    void configurationRules() {
        GCPParametersProviderConfiguration configuration = new GCPParametersProvider().createDefaultConfiguration();
        assertFalse(configuration.valid());
        configuration.setAuthType("Key file");
        assertEquals("Key file", configuration.getAuthType());
        configuration.setAuthType("No such type");
        assertEquals("Key file", configuration.getAuthType());
        configuration.setProject("");
        assertFalse(configuration.valid());
        configuration.setProject("demo");
        assertTrue(configuration.valid());
        configuration.setCredentials(null);
        assertFalse(configuration.valid());
    }

    private static Properties input(String secret, String project) {
        Properties input = new Properties();
        input.setProperty("secret", secret);
        if (project != null) {
            input.setProperty("secret.project", project);
        }
        input.setProperty("secret.authType", "Key file");
        input.setProperty("secret.serviceAccountConfig", keyJson);
        return input;
    }
}
