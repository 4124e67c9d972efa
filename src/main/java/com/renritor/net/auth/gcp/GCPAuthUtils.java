/*
 * Static helpers for Google Cloud access. One copies an access token held in session data into a
 * credentials object. One builds a fixed user-agent header. One fetches the latest version of a
 * Secret Manager secret and parses it as a JSON map. readSecret joins the credential object's
 * Google credentials with that header provider to configure a client that lives for a single call.
 */
package com.renritor.net.auth.gcp;

import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.rpc.FixedHeaderProvider;
import com.google.api.gax.rpc.HeaderProvider;
import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.SecretManagerServiceClient;
import com.google.cloud.secretmanager.v1.SecretManagerServiceSettings;
import com.google.cloud.secretmanager.v1.SecretVersionName;

import java.io.StringReader;
import java.util.Map;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.CommonUtils;

public class GCPAuthUtils {
    private static final Log log = Log.getLog(GCPAuthUtils.class);

    /**
     * Update access token from session data if any.
     *
     * @param sessionData session data that can contain access token
     * @param credentials credentials
     */
    public static void updateCredentialsFromSessionData(Map<String, Object> sessionData, AuthModelGCPCredentials credentials) {
        // Each layer is checked in turn, and an empty layer leaves the credentials unchanged. For
        // example, a session map holding {GCP_ACCESS_TOKEN: {GCP_TOKEN_VALUE: "abc"}} leads to
        // setToken("abc").
        if (!CommonUtils.isEmpty(sessionData)) {
            Map<String, Object> tokenMap = JSONUtils.getObjectOrNull(sessionData, AuthModelGCPConstants.GCP_ACCESS_TOKEN);
            if (!CommonUtils.isEmpty(tokenMap)) {
                String tokenValue = CommonUtils.toString(tokenMap.get(AuthModelGCPConstants.GCP_TOKEN_VALUE));
                if (CommonUtils.isNotEmpty(tokenValue)) {
                    log.debug("Use Google credentials from current session");
                    credentials.setToken(tokenValue);
                }
            }
        }
    }

    /**
     * Method which is used to create the header provider. Header provider is used to set custom useragents
     *
     * @return header provider with the user agent header
     */
    public static HeaderProvider createHeaderProvider() {
        // The header name is lowercased, and spaces in the product name become underscores, so a
        // product "My App" at version "2.1" yields a value starting "My_App/2.1 ".
        return FixedHeaderProvider.create(
            Map.of("User-Agent".toLowerCase(),
                "%s/%s (GPN:Partner_DBeaver;)".formatted(
                    GeneralUtils.getProductName().replace(' ', '_'),
                    GeneralUtils.getProductVersion())
            ));
    }

    /**
     * Always reads the "latest" version of the secret. Returns null when the payload is empty, and
     * otherwise the JSON object parsed from its UTF-8 text. Client and access errors propagate to
     * the caller.
     */
    public static Map<String, Object> readSecret(String projectId, String secretId, AuthModelGCPCredentials credentials) throws Exception {
        SecretManagerServiceSettings clientSettings = SecretManagerServiceSettings.newBuilder()
            .setCredentialsProvider(FixedCredentialsProvider.create(credentials.getGoogleCredentials()))
            .setHeaderProvider(createHeaderProvider())
            .build();

        // Try-with-resources closes the client after the single access call, so every call builds
        // and releases its own client.
        try (SecretManagerServiceClient client = SecretManagerServiceClient.create(clientSettings)) {
            SecretVersionName secretVersionName = SecretVersionName.of(projectId, secretId, "latest");
            AccessSecretVersionResponse response = client.accessSecretVersion(secretVersionName);
            String secretValue = response.getPayload().getData().toStringUtf8();
            if (CommonUtils.isEmpty(secretValue)) {
                return null;
            }
            return JSONUtils.parseMap(JSONUtils.GSON, new StringReader(secretValue));
        }
    }
}
