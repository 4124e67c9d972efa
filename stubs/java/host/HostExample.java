/*
 * Host example: a stand-in for the host program's part. It starts the plug-in's bundle activator
 * in an OSGi framework, fills the host's settings from a Java properties file and runs one auth
 * model as the host does when it connects. It is not part of the plug-in.
 */
package host;

import com.renritor.model.DBPDataSourceContainerPro;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.net.auth.gcp.*;
import com.renritor.net.auth.gcp.internal.AuthModelGCPActivator;
import com.renritor.net.auth.gcp.parameters.GCPParametersProvider;
import com.renritor.net.auth.gcp.parameters.GCPParametersProviderConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;
import java.util.function.Supplier;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceOrigin;
import org.jkiss.dbeaver.model.DBPDataSourceOriginExternal;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class HostExample {
    static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();
    static final Map<String, Supplier<AuthModelGCPAbstract<?>>> MODELS = Map.of(
        AuthModelGCPBigquery.ID, AuthModelGCPBigquery::new,
        AuthModelGCPBigtable.ID, AuthModelGCPBigtable::new,
        AuthModelGCPFireStore.ID, AuthModelGCPFireStore::new,
        AuthModelGCPSpanner.ID, AuthModelGCPSpanner::new,
        AuthModelGCPAlloyDB.ID, AuthModelGCPAlloyDB::new);

    private static Framework framework;

    public static void main(String[] args) {
        int code = 0;
        try {
            if (args.length != 2) {
                throw new IllegalArgumentException("usage: connect|save|types|refresh|logout|secret FILE");
            }
            Properties input = new Properties();
            try (Reader reader = new FileReader(args[1])) {
                input.load(reader);
            }
            run(args[0], input).forEach(System.out::println);
        } catch (Exception e) {
            System.err.println("error: " + describe(e));
            code = 1;
        }
        System.exit(code);
    }

    /**
     * Runs one command on the input and returns the lines it prints.
     */
    public static List<String> run(String command, Properties input) throws Exception {
        startPlugin(input);
        if (command.equals("types")) {
            return List.of(
                Arrays.toString(new AuthModelGCPCredentials.GCPAuthTypeValidValuesProvider().getPossibleValues(null)),
                Arrays.toString(new AuthModelGCPAccessTokenCredentials.GCPAuthTypeValidValuesProvider().getPossibleValues(null)),
                Arrays.toString(new GCPParametersProviderConfiguration.GCPAuthTypeListProvider().getPossibleValues(null)));
        }
        Container container = new Container(input);
        if (command.equals("secret")) {
            return sorted(new GCPParametersProvider().readParameters(MONITOR, container));
        }
        Supplier<AuthModelGCPAbstract<?>> model = MODELS.get(input.getProperty("model"));
        if (model == null) {
            throw new IllegalArgumentException("Unknown model " + input.getProperty("model"));
        }
        return runModel(command, model.get(), container, configuration(input));
    }

    private static <T extends AuthModelGCPCredentials> List<String> runModel(String command, AuthModelGCPAbstract<T> model, Container container, DBPConnectionConfiguration configuration) throws DBException {
        T credentials = model.loadCredentials(container, configuration);
        switch (command) {
            case "save" -> {
                DBPConnectionConfiguration saved = new DBPConnectionConfiguration();
                model.saveCredentials(container, saved, credentials);
                return sorted(saved.getAuthProperties());
            }
            case "logout" -> {
                return List.of("closed=" + credentials.closeSession(MONITOR));
            }
            case "refresh" -> model.refreshCredentials(MONITOR, container, configuration, credentials);
            case "connect" -> { }
            default -> throw new IllegalArgumentException("Unknown command " + command);
        }
        Properties driverProperties = new Properties();
        DBPDataSource dataSource = () -> container;
        model.initAuthentication(MONITOR, dataSource, credentials, configuration, driverProperties);
        List<String> lines = new ArrayList<>(sorted(driverProperties));
        try {
            credentials.getRequestInitializer(MONITOR);
        } catch (DBException e) {
            System.err.println("no request initializer: " + describe(e));
        }
        if (credentials.getToken() != null) {
            lines.add("token: " + credentials.getToken());
        }
        lines.add("identity: " + credentials.getUserIdentity(MONITOR));
        model.endAuthentication(container, configuration, driverProperties);
        return lines;
    }

    /**
     * Starts the bundle activator once, with the system bundle's context of an OSGi framework, and
     * fills the host's settings: the pref.* keys become preferences.
     */
    public static void startPlugin(Properties input) throws Exception {
        if (framework == null) {
            framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, new File(System.getProperty("java.io.tmpdir"), "host-example-osgi").getPath(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
            framework.start();
            new AuthModelGCPActivator().start(framework.getBundleContext());
        }
        DBWorkbench.resetPlatform();
        DBWorkbench.setDistributed(Boolean.parseBoolean(input.getProperty("distributed")));
        DBWorkbench.getPlatform().getApplication().setMultiuser(Boolean.parseBoolean(input.getProperty("multiuser")));
        String sessionToken = input.getProperty("session.google-openid");
        if (sessionToken != null) {
            SMSession session = new SMSession();
            session.setAuthProviderCredentials(AuthModelGCPConstants.GOOGLE_OPENID, Map.of("access-token", Map.of("tokenValue", sessionToken)));
            DBWorkbench.getPlatform().getWorkspace().setWorkspaceSession(session);
        }
        for (String key : input.stringPropertyNames()) {
            if (key.startsWith("pref.")) {
                AuthModelGCPPreferences.getPreferences().setValue(key.substring(5), input.getProperty(key));
            }
        }
    }

    /**
     * The host name, the gcp.* keys as auth properties and, from the cloud.gcp.* keys, cloud
     * session credentials.
     */
    public static DBPConnectionConfiguration configuration(Properties input) {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setHostName(input.getProperty("host"));
        Map<String, String> cloud = new HashMap<>();
        for (String key : input.stringPropertyNames()) {
            if (key.startsWith("gcp.")) {
                configuration.setAuthProperty(key, input.getProperty(key));
            } else if (key.startsWith("cloud.")) {
                cloud.put(key.substring(6), input.getProperty(key));
            }
        }
        if (!cloud.isEmpty()) {
            AuthModelGCPCredentials cloudCredentials = new AuthModelGCPCredentials();
            AuthModelGCPAbstract.loadCredentialsFromMap(cloudCredentials, cloud);
            configuration.setRuntimeAttribute(AuthModelGCPConstants.IAM_CREDENTIALS, cloudCredentials);
        }
        return configuration;
    }

    private static String describe(Exception e) {
        return e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause().getMessage());
    }

    private static List<String> sorted(Map<?, ?> map) {
        List<String> lines = new ArrayList<>();
        if (map != null) {
            new TreeMap<>(map).forEach((key, value) -> lines.add(key + "=" + value));
        }
        return lines;
    }

    /**
     * A data source container: its origin, its driver (driver.class loaded from the jars in the
     * driver.libraries folder) and the secret-manager configuration of the secret.* keys.
     */
    public static class Container implements DBPDataSourceContainerPro, DBPDriver {
        private final Properties input;
        private Object driverInstance;

        public Container(Properties input) {
            this.input = input;
        }

        @Override
        public DBPDriver getDriver() {
            return this;
        }

        @Override
        public org.jkiss.dbeaver.model.connection.DBPDriverLoader getDefaultDriverLoader() {
            return monitor -> {
                if (driverInstance == null) {
                    try {
                        File[] jars = new File(input.getProperty("driver.libraries", "target/driver")).listFiles();
                        List<URL> urls = new ArrayList<>();
                        for (File jar : jars == null ? new File[0] : jars) {
                            urls.add(jar.toURI().toURL());
                        }
                        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), HostExample.class.getClassLoader());
                        driverInstance = loader.loadClass(input.getProperty("driver.class")).getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                        throw new DBException("Can't load driver " + input.getProperty("driver.class"), e);
                    }
                }
                return driverInstance;
            };
        }

        @Override
        public DBPDataSourceOrigin getOrigin() {
            return Boolean.parseBoolean(input.getProperty("external")) ? new DBPDataSourceOriginExternal() {} : new DBPDataSourceOrigin() {};
        }

        @Override
        public DBPDatasourceExternalParameters getExternalParametersConfig() {
            String secretName = input.getProperty("secret");
            if (secretName == null) {
                return null;
            }
            GCPParametersProviderConfiguration configuration = new GCPParametersProviderConfiguration(secretName);
            configuration.setProject(input.getProperty("secret.project"));
            configuration.setAuthType(input.getProperty("secret.authType"));
            configuration.setServiceAccountConfig(input.getProperty("secret.serviceAccountConfig"));
            configuration.setGlobalConfiguration(Boolean.parseBoolean(input.getProperty("secret.global")));
            return new DBPDatasourceExternalParameters(configuration, secretName);
        }
    }
}
