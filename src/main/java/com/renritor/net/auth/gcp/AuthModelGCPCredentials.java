/*
 * Holds the Google Cloud sign-in settings for a connection and turns them into a Google
 * Credentials object wrapped as an HTTP request initializer. getRequestInitializer first lets
 * resolveCredentials fill in session or CLI tokens, then builds an adapter from
 * getGoogleCredentials and caches it until resetCache clears it. CLI sign-in runs the gcloud
 * command line, or the executable set in preferences, through executeCLI, which polls the process
 * and reads its error and output streams on a background job. The resulting token lives in the
 * transient token field, which refreshSession renews and closeSession revokes and clears.
 */
package com.renritor.net.auth.gcp;

import com.renritor.model.auth.SMAuthUtils;
import com.renritor.model.auth.SMSessionAuthCredentials;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.auth.Credentials;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.auth.oauth2.UserCredentials;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.auth.AuthProperty;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;
import org.jkiss.dbeaver.model.meta.IPropertyValueListProvider;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.meta.SecureProperty;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProcessDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRShellCommand;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;

public class AuthModelGCPCredentials extends AuthModelDatabaseNativeCredentials implements SMSessionAuthCredentials {

    public static final String GCP_AUTH_CONTEXT_TYPE = "gcp";
    /**
     * Limit in milliseconds on one CLI run: 120000 ms is two minutes, checked every 50 ms while
     * the process is running.
     */
    public static final long CLI_EXECUTE_TIMEOUT = 120000;

    private static final Log log = Log.getLog(AuthModelGCPCredentials.class);

    /**
     * May be null; getAuthType maps null to DEFAULT, but isSessionCredentials reads the raw field,
     * so null never counts as session credentials there.
     */
    private GCPAuthType authType;
    @SecureProperty
    private String clientId;
    @SecureProperty
    private String clientSecret;
    @SecureProperty
    private String refreshToken;
    @SecureProperty
    private String accessToken;
    private String serviceAccountConfigPath;
    private String serviceAccountConfig;
    private String projectId;

    /**
     * Access token obtained from the CLI or from the session; getGoogleCredentials uses it for
     * SSO_OVER_CLI and SESSION_CREDENTIALS, and an empty value makes getRequestInitializer rerun
     * CLI sign-in when ssoOverCli is set.
     */
    private transient String token;
    /**
     * The CLI paths test this flag, not authType, so CLI sign-in, refresh and logout run only when
     * it is set, whatever type is chosen.
     */
    private boolean ssoOverCli;
    private transient HttpTransport httpTransport;
    private final transient JsonFactory jsonFactory = new GsonFactory();
    /**
     * Cached adapter, reused until resetCache or an SSO re-initialization replaces it;
     * getUserIdentity also reads the service-account email from it.
     */
    private transient HttpCredentialsAdapter requestInitializer;

    public AuthModelGCPCredentials() {
    }

    /**
     * Copies configuration and the current token but not the transport or cached adapter, so the
     * copy builds its own on first use.
     */
    public AuthModelGCPCredentials(AuthModelGCPCredentials source) {
        this.authType = source.authType;
        this.clientId = source.clientId;
        this.clientSecret = source.clientSecret;
        this.ssoOverCli = source.ssoOverCli;
        this.serviceAccountConfigPath = source.serviceAccountConfigPath;
        this.serviceAccountConfig = source.serviceAccountConfig;
        this.token = source.token;
        this.refreshToken = source.refreshToken;
        this.accessToken = source.accessToken;
        this.projectId = source.projectId;
    }

    @Override
    public boolean isSessionCredentials() {
        return authType == GCPAuthType.SESSION_CREDENTIALS;
    }

    @Property(
        order = Integer.MAX_VALUE - 3,
        listProvider = GCPAuthTypeValidValuesProvider.class,
        features = "large")
    @AuthProperty(authContextType = GCP_AUTH_CONTEXT_TYPE)
    public GCPAuthType getAuthType() {
        return authType == null ? GCPAuthType.DEFAULT : authType;
    }

    public void setAuthType(GCPAuthType authType) {
        this.authType = authType;
    }

    @Property(viewable = true, editable = true, updatable = true, order = 30,
        hideExpr = "object.authType != 'PREGENERATED_OAUTH'")
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Property(viewable = true, editable = true, updatable = true, order = 31, password = true,
        hideExpr = "object.authType != 'PREGENERATED_OAUTH'")
    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Property(viewable = true, editable = true, updatable = true, order = 32, password = true,
        hideExpr = "object.authType != 'PREGENERATED_OAUTH'")
    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * When both this path and the inline config are set, getGoogleCredentials reads the file and
     * ignores the inline text.
     */
    @Property(hidden = true)
    public String getServiceAccountConfigPath() {
        return serviceAccountConfigPath;
    }

    public void setServiceAccountConfigPath(String serviceAccountConfigPath) {
        this.serviceAccountConfigPath = serviceAccountConfigPath;
    }

    @Property(features = "file", password = true, order = Integer.MAX_VALUE - 2,
        hideExpr = "object.authType != 'SERVICE_ACCOUNT'")
    public String getServiceAccountConfig() {
        return serviceAccountConfig;
    }

    public void setServiceAccountConfig(String serviceAccountConfig) {
        this.serviceAccountConfig = serviceAccountConfig;
    }

    public boolean isSsoOverCli() {
        return ssoOverCli;
    }

    public void setSsoOverCli(boolean ssoOverCli) {
        this.ssoOverCli = ssoOverCli;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    /**
     * Built lazily on first call and reused until resetCache sets it back to null.
     */
    public HttpTransport getTransport() {
        if (httpTransport == null) {
            httpTransport = new NetHttpTransport.Builder().build();
        }
        return httpTransport;
    }

    public JsonFactory getJsonFactory() {
        return jsonFactory;
    }

    /**
     * With forced cache usage, neither credential resolution nor CLI re-sign-in runs, and the
     * cached adapter is returned, or built once from the current fields. Example: ssoOverCli true,
     * token empty, no forced cache: initializeSSO runs and the adapter is rebuilt even if one was
     * cached.
     */
    public HttpRequestInitializer getRequestInitializer(DBRProgressMonitor monitor) throws DBException {
        if (!monitor.isForceCacheUsage()) {
            if (isSessionCredentials()) {
                resolveCredentials(monitor);
            }
        }

        // Re-sign-in only when the CLI flag is set, no token is held and the monitor allows fresh
        // work; closeSession clears the token to trigger this.
        boolean reInitializeSSO = ssoOverCli && CommonUtils.isEmpty(token) && !monitor.isForceCacheUsage();
        if (requestInitializer == null || reInitializeSSO) {
            if (reInitializeSSO) {
                initializeSSO(monitor);
            }

            requestInitializer = new HttpCredentialsAdapter(getGoogleCredentials());
        }
        return requestInitializer;
    }

    @NotNull
    public Credentials getGoogleCredentials() throws DBException {
        final GoogleCredentials credentials;
        try {
            credentials = switch (getAuthType()) {
                case DEFAULT -> GoogleCredentials.getApplicationDefault();
                case SERVICE_ACCOUNT -> {
                    if (!CommonUtils.isEmpty(serviceAccountConfigPath)) {
                        yield GoogleCredentials.fromStream(Files.newInputStream(Path.of(serviceAccountConfigPath)));
                    } else if (!CommonUtils.isEmpty(serviceAccountConfig)) {
                        yield getServiceAccountCredentialsFromText(serviceAccountConfig);
                    } else {
                        throw new DBException("Empty service account credentials");
                    }
                }
                // An empty token falls back to application default credentials; a present token is
                // wrapped with a null expiration time.
                case SSO_OVER_CLI, SESSION_CREDENTIALS -> CommonUtils.isNotEmpty(token) ? GoogleCredentials.create(new AccessToken(token, null)) : GoogleCredentials.getApplicationDefault();
                case PREGENERATED_OAUTH -> {
                    if (CommonUtils.isEmpty(clientId) || CommonUtils.isEmpty(clientSecret) || CommonUtils.isEmpty(refreshToken)) {
                        throw new DBException("Client ID/Secret/Refresh token must be provided for auth");
                    }
                    GoogleCredentials creds = UserCredentials.newBuilder()
                        .setClientId(clientId)
                        .setClientSecret(clientSecret)
                        .setRefreshToken(refreshToken)
                        .build();
                    // An optional project ID is attached as the quota project; without it the user
                    // credentials are used as built.
                    if (CommonUtils.isNotEmpty(projectId)) {
                        creds = creds.createWithQuotaProject(projectId);
                    }
                    yield creds;
                }
                case ACCESS_TOKEN -> {
                    // The isBlank check also rejects a token of only whitespace, which isEmpty
                    // lets through.
                    if (CommonUtils.isEmpty(accessToken) || accessToken.isBlank()) {
                        throw new DBException("Access token must be provided for auth");
                    }
                    yield GoogleCredentials.create(new AccessToken(accessToken, null));
                }
            };
        } catch (Exception e) {
            throw new DBException("Error configuring Google credentials", e);
        }
        return credentials;
    }

    /**
     * Returns whether CLI sign-in ran; it runs only when ssoOverCli is set.
     */
    private boolean initializeConnection(DBRProgressMonitor monitor) throws DBCException {
        if (ssoOverCli) {
            initializeSSO(monitor);
            return true;
        }
        return false;
    }

    /**
     * First asks the CLI for an existing token with errors allowed, so a missing login does not
     * throw. If none is found, runs the login command (a failure with error text throws), then
     * asks for the token again, and this time errors are raised. If the second request prints
     * nothing, the previous token stays.
     */
    private void initializeSSO(DBRProgressMonitor monitor) throws DBCException {
        monitor.subTask("Initialize login over GCP CLI");
        String cliPrintAccessToken = getGCPCommandLine("auth print-access-token");

        // Try to print access token
        String accessTokenResponse = executeCLI(monitor, cliPrintAccessToken, true, true);

        // Only output starting with this fixed prefix is taken as a token; anything else, such as
        // a message text, leads to a full login.
        if (CommonUtils.isNotEmpty(accessTokenResponse) && accessTokenResponse.startsWith("ya29.")) {
            this.token = accessTokenResponse;
            return;
        }

        String cliParams = getGCPCommandLine("auth login");
        log.debug("Perform GCP SSO init [" + cliParams + "]");

        // The login command's output is not needed, so needOutputResult is false and only its exit
        // status and error text matter.
        executeCLI(monitor, cliParams, false, false);

        accessTokenResponse = executeCLI(monitor, cliPrintAccessToken, true, false);

        if (CommonUtils.isNotEmpty(accessTokenResponse)) {
            this.token = accessTokenResponse;
        }
        monitor.subTask("SSO init finished");
    }

    /**
     * Runs the revoke command with errors raised; clearing the token is left to closeSession.
     */
    private void logoutSSO(DBRProgressMonitor monitor) throws DBCException {
        monitor.subTask("Revoke credentials over GCP CLI");

        String cliParams = getGCPCommandLine("auth revoke");
        log.debug("Perform GCP SSO logout [" + cliParams + "]");

        executeCLI(monitor, cliParams, false, false);

        monitor.subTask("SSO logout finished");
    }

    /**
     * Example: on Windows with no executable set in preferences, "auth login" becomes "cmd /c
     * gcloud auth login"; elsewhere it becomes "gcloud auth login".
     */
    private String getGCPCommandLine(String params) {
        String executable = AuthModelGCPPreferences.getPreferences().getString(AuthModelGCPPreferences.GCP_CLI_EXECUTABLE);
        if (CommonUtils.isEmpty(executable)) {
            executable = RuntimeUtils.isWindows() ? "cmd /c " : "";
            executable += "gcloud";
        }

        return executable + " " + params;
    }

    /**
     * A launch failure becomes a DBCException; cancelling or passing the timeout terminates the
     * process and throws. A non-zero exit throws only when errors may not be skipped and the error
     * text is non-blank. Returns the trimmed output only when output is wanted and non-blank,
     * otherwise null.
     */
    private String executeCLI(DBRProgressMonitor monitor, String cliParams, boolean needOutputResult, boolean canSkipError) throws DBCException {
        DBRShellCommand cliCommand = new DBRShellCommand(cliParams);
        cliCommand.setEnabled(true);
        DBRProcessDescriptor cliProcess = new DBRProcessDescriptor(cliCommand);
        long startTime = System.currentTimeMillis();
        try {
            cliProcess.execute();
        } catch (DBException e) {
            throw new DBCException("Error running GCP CLI. Is it installed on the local machine?", e);
        }

        // Two slots, error text then output, let the anonymous job hand results back to this
        // method, which reads them after join.
        String[] cliOutput = new String[2];
        // The reader starts even when the process has already exited: its output stays readable.
        AbstractJob dumpJob = new AbstractJob(cliProcess.getName() + ": output reader") {
            @Override
            protected IStatus run(DBRProgressMonitor monitor) {
                try {
                    cliOutput[0] = cliProcess.dumpErrors();
                    cliOutput[1] = cliProcess.dumpOutput();
                } catch (Exception e) {
                    log.debug(e);
                }
                return Status.OK_STATUS;
            }
        };
        dumpJob.schedule();
        while (cliProcess.isRunning()) {
            if (monitor.isCanceled()) {
                cliProcess.terminate();
                throw new DBCException("GCP SSO initialization has been canceled");
            }
            if (System.currentTimeMillis() - startTime > CLI_EXECUTE_TIMEOUT) {
                cliProcess.terminate();
                throw new DBCException("GCP CLI timed out");
            }
            RuntimeUtils.pause(50);
        }
        try {
            // Joining waits for the reader, so both slots are filled before they are read; an
            // interrupt skips the wait and a slot may still be null.
            dumpJob.join();
        } catch (InterruptedException e) {
            // ignore
        }
        int resCode = cliProcess.getUpdatedExitValueCode();
        String message = cliOutput[0];
        String output = cliOutput[1];
        // A non-zero exit with empty error text is treated as a possible cancel and only logged,
        // so the caller continues.
        if (!canSkipError && resCode != 0) {
            if (!CommonUtils.isEmptyTrimmed(message)) {
                // Looks like an error
                log.debug("GCP SSO connection error message:\n" + message);
                throw new DBCException(message);
            } else {
                // May be just canceled
                log.debug("GCP SSO login ended with result  code " + resCode);
            }
        }
        // Reached whenever no error was thrown, including skipped failures, so any error text is
        // logged as information.
        if (!CommonUtils.isEmptyTrimmed(message)) {
            // This is an info
            log.debug("GCP SSO login info message:\n" + message);
        }

        String outputResult = null;
        if (needOutputResult && !CommonUtils.isEmptyTrimmed(output)) {
            outputResult = output.trim();
        }
        return outputResult;
    }

    @Override
    public boolean refreshSession(DBRProgressMonitor monitor) throws DBException {
        if (isSessionCredentials()) {
            SMAuthUtils.updateSessionCredentialsFromSession(monitor, GCP_AUTH_CONTEXT_TYPE, "Google", this);
            return true;
        }

        if (!ssoOverCli) {
            return false;
        }
        initializeSSO(monitor);
        return true;
    }

    @Override
    public boolean closeSession(DBRProgressMonitor monitor) throws DBCException {
        if (!ssoOverCli) {
            return false;
        }
        logoutSSO(monitor);
        this.token = null;
        return true;
    }

    @Override
    public boolean updateFromSession(@NotNull SMSession session) {
        Map<String, Object> sessionData = SMAuthUtils.getCredentialsFromSession(session, AuthModelGCPConstants.GOOGLE_OPENID);
        GCPAuthUtils.updateCredentialsFromSessionData(sessionData, this);
        return !CommonUtils.isEmpty(sessionData);
    }

    @Override
    public void resetCache() {
        this.httpTransport = null;
        this.requestInitializer = null;
    }

    @Nullable
    @Override
    public String getUserIdentity(DBRProgressMonitor monitor) {
        // Get user email from id token api
        if (ssoOverCli && token != null) {
            String gcloudExec = getGCPCommandLine("auth print-identity-token");
            try {
                String identityTokenResponse = executeCLI(monitor, gcloudExec, true, true);
                String[] jwtToken = parseJwtToken(identityTokenResponse);
                if (jwtToken == null) {
                    return null;
                }

                Map<String, Object> map = JSONUtils.parseMap(new Gson(), new StringReader(jwtToken[1]));
                return CommonUtils.toString(map.get("email"), null);
            } catch (Exception ignore) {
                return null;
            }
        }
        // Get user email from service account key
        if (requestInitializer != null) {
            Credentials credentials = requestInitializer.getCredentials();
            if (credentials instanceof ServiceAccountCredentials serviceAccountCredentials) {
                return serviceAccountCredentials.getClientEmail();
            }
        }
        return null;
    }

    /**
     * Splits on dots and needs at least two parts; only the header and payload are decoded with
     * the URL-safe decoder, and the signature is ignored. Invalid Base64 throws, which
     * getUserIdentity catches.
     */
    private String[] parseJwtToken(String tokenEncoded) {
        if (tokenEncoded == null) {
            return null;
        }
        String[] chunks = tokenEncoded.split("\\.");
        if (chunks.length < 2) {
            return null;
        }
        // JWT parts are base64url encoded
        Base64.Decoder decoder = Base64.getUrlDecoder();
        String header = new String(decoder.decode(chunks[0]));
        String payload = new String(decoder.decode(chunks[1]));
        return new String[]{header, payload};
    }

    @Override
    public void resolveCredentials(DBRProgressMonitor monitor) throws DBException {
        switch (getAuthType()) {
            case SSO_OVER_CLI -> initializeConnection(monitor);
            case SESSION_CREDENTIALS -> {
                if (!CommonUtils.isEmpty(token)) {
                    return;
                }
                if (!SMAuthUtils.updateSessionCredentialsFromSession(monitor, GCP_AUTH_CONTEXT_TYPE, "Google", this)) {
                    throw new DBCException("Google session credentials are missing");
                }
            }
            case ACCESS_TOKEN -> {
                if (CommonUtils.isEmpty(accessToken) || accessToken.isBlank()) {
                    throw new DBException("Access token must be provided for auth");
                }
            }
        }
    }

    /**
     * Text is Base64-decoded if possible and used as is otherwise. Example: raw key JSON starts
     * with "{", which is not in the Base64 alphabet, so decoding throws and the JSON is parsed
     * directly.
     */
    public static GoogleCredentials getServiceAccountCredentialsFromText(String text) throws DBException {
        try {
            text = new String(Base64.getDecoder().decode(text));
        } catch (Exception e) {
            // Not Base64 - just use it directly
        }
        try (InputStream cfgFileStream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))) {
            return GoogleCredentials.fromStream(cfgFileStream);
        } catch (IOException e) {
            throw new DBException("Error resolving credentials from stream", e);
        }
    }

    /**
     * Offers every type except ACCESS_TOKEN and, in a multi-user application, also leaves out
     * desktop types; no custom values are accepted.
     */
    public static class GCPAuthTypeValidValuesProvider implements IPropertyValueListProvider<AuthModelGCPCredentials> {

        @Override
        public boolean allowCustomValue() {
            return false;
        }

        @Override
        public Object[] getPossibleValues(AuthModelGCPCredentials credentials) {
            return Arrays.stream(GCPAuthType.values())
                .filter(authType -> authType != GCPAuthType.ACCESS_TOKEN)
                .filter(authType -> !DBWorkbench.getPlatform().getApplication().isMultiuser() || !authType.isDesktop())
                .toArray();
        }
    }
}
