package com.renritor.net.auth.gcp;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.auth.oauth2.UserCredentials;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.junit.jupiter.api.Test;

import static com.renritor.net.auth.gcp.TestInput.*;
import static org.junit.jupiter.api.Assertions.*;

class AuthModelGCPTest {

    @Test
    void bigqueryOAuthTypePerAuthType() throws Exception {
        String model = AuthModelGCPBigquery.ID;
        String encodedKey = Base64.getEncoder().encodeToString(keyJson().getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("OAuthPvtKey=" + keyJson(), "OAuthServiceAcctEmail=" + CLIENT_EMAIL, "OAuthType=0"),
            driverProperties("model", model, "gcp.authType", "SERVICE_ACCOUNT", "gcp.sa_config", encodedKey));
        assertEquals(List.of("OAuthPvtKeyPath=/keys/k.json", "OAuthType=0"),
            driverProperties("model", model, "gcp.authType", "SERVICE_ACCOUNT", "gcp.sa_config_path", "/keys/k.json"));
        assertEquals(List.of("OAuthType=3"), driverProperties("model", model, "gcp.authType", "DEFAULT"));
        assertEquals(List.of("OAuthAccessToken=tok", "OAuthType=2"),
            driverProperties("model", model, "gcp.authType", "ACCESS_TOKEN", "gcp.access_token", "tok"));
        assertEquals(List.of("OAuthClientId=id", "OAuthClientSecret=secret", "OAuthRefreshToken=refresh", "OAuthType=2"),
            driverProperties("model", model, "gcp.authType", "PREGENERATED_OAUTH",
                "gcp.client_id", "id", "gcp.client_secret", "secret", "gcp.refresh_token", "refresh"));
        assertEquals(List.of("OAuthType=2"), driverProperties("model", model, "gcp.authType", "PREGENERATED_OAUTH",
            "gcp.client_id", "id", "gcp.client_secret", "secret"));
    }

    @Test
    void spannerBigtableAndFirestoreProperties() throws Exception {
        String[] keyBoth = {"gcp.authType", "SERVICE_ACCOUNT", "gcp.sa_config_path", "/keys/k.json", "gcp.sa_config", "e30="};
        assertEquals(List.of("credentials=/keys/k.json", "encodedCredentials=e30="),
            driverProperties(with(keyBoth, "model", AuthModelGCPSpanner.ID)));
        assertEquals(List.of("oauthToken=tok"),
            driverProperties("model", AuthModelGCPSpanner.ID, "gcp.authType", "ACCESS_TOKEN", "gcp.access_token", "tok"));
        for (String model : List.of(AuthModelGCPBigtable.ID, AuthModelGCPFireStore.ID)) {
            assertEquals(List.of("credentials=e30=", "credentialsFile=/keys/k.json"), driverProperties(with(keyBoth, "model", model)));
            assertEquals(List.of(), driverProperties("model", model, "gcp.authType", "ACCESS_TOKEN", "gcp.access_token", "tok"));
        }
        // Without secured properties a key file gives nothing.
        AuthModelGCPBigtable bigtable = new AuthModelGCPBigtable();
        AuthModelGCPSimpleCredentials credentials = bigtable.createCredentials();
        credentials.setAuthType(GCPAuthType.SERVICE_ACCOUNT);
        credentials.setServiceAccountConfigPath("/keys/k.json");
        Properties connectProps = new Properties();
        bigtable.collectConnectionProperties(null, credentials, new DBPConnectionConfiguration(), connectProps, false);
        assertTrue(connectProps.isEmpty());
    }

    @Test
    void authPropertiesSavedAndLoadedBack() throws Exception {
        List<String> saved = run("save", "model", AuthModelGCPBigquery.ID, "gcp.authType", "PREGENERATED_OAUTH",
            "gcp.client_id", "id", "gcp.client_secret", "secret", "gcp.refresh_token", "refresh",
            "gcp.sso", "true", "gcp.default_project", "proj");
        assertEquals(List.of("gcp.authType=PREGENERATED_OAUTH", "gcp.client_id=id", "gcp.client_secret=secret",
            "gcp.default_project=proj", "gcp.refresh_token=refresh", "gcp.sso=true"), saved);
        assertEquals(List.of("gcp.authType=DEFAULT"), run("save", "model", AuthModelGCPSpanner.ID, "gcp.sso", "false"));

        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        saved.forEach(line -> configuration.setAuthProperty(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1)));
        AuthModelGCPSimpleCredentials loaded = new AuthModelGCPBigquery().loadCredentials(new host.HostExample.Container(props()), configuration);
        assertEquals(GCPAuthType.PREGENERATED_OAUTH, loaded.getAuthType());
        assertEquals(List.of("id", "secret", "refresh", "proj"),
            List.of(loaded.getClientId(), loaded.getClientSecret(), loaded.getRefreshToken(), loaded.getProjectId()));
        assertTrue(loaded.isSsoOverCli());
    }

    @Test
    void authTypeChoicesInSingleAndMultiUserMode() throws Exception {
        assertEquals(List.of(
            "[Key file, Default credentials, Web Browser, Session credentials, OAuth (Pregenerated)]",
            "[Key file, Default credentials, Web Browser, Session credentials, OAuth (Pregenerated), Access token]",
            "[Default credentials, Key file, Web Browser, OAuth (Pregenerated)]"), run("types"));
        assertEquals(List.of(
            "[Key file, Default credentials, Session credentials]",
            "[Key file, Default credentials, Session credentials, Access token]",
            "[Default credentials, Key file]"), run("types", "multiuser", "true"));
    }

    @Test
    void googleCredentialsPerAuthType() throws Exception {
        AuthModelGCPCredentials credentials = new AuthModelGCPCredentials();
        credentials.setAuthType(GCPAuthType.SERVICE_ACCOUNT);
        assertEquals("Empty service account credentials", assertThrows(DBException.class, credentials::getGoogleCredentials).getCause().getMessage());
        credentials.setServiceAccountConfig(keyJson());
        assertEquals(CLIENT_EMAIL, ((ServiceAccountCredentials) credentials.getGoogleCredentials()).getClientEmail());
        credentials.setServiceAccountConfigPath(keyFile());
        assertEquals(CLIENT_EMAIL, ((ServiceAccountCredentials) credentials.getGoogleCredentials()).getClientEmail());

        credentials.setAuthType(GCPAuthType.PREGENERATED_OAUTH);
        credentials.setClientSecret("secret");
        credentials.setRefreshToken("refresh");
        assertEquals("Client ID/Secret/Refresh token must be provided for auth", assertThrows(DBException.class, credentials::getGoogleCredentials).getCause().getMessage());
        credentials.setClientId("id");
        credentials.setRefreshToken(null);
        assertThrows(DBException.class, credentials::getGoogleCredentials);
        credentials.setRefreshToken("refresh");
        credentials.setProjectId("quota");
        UserCredentials user = (UserCredentials) credentials.getGoogleCredentials();
        assertEquals(List.of("id", "refresh", "quota"), List.of(user.getClientId(), user.getRefreshToken(), user.getQuotaProjectId()));

        credentials.setAuthType(GCPAuthType.ACCESS_TOKEN);
        credentials.setAccessToken("  ");
        assertEquals("Access token must be provided for auth", assertThrows(DBException.class, credentials::getGoogleCredentials).getCause().getMessage());
        credentials.setAccessToken("tok");
        assertEquals("tok", credentials.getGoogleCredentials().getRequestMetadata().get("Authorization").get(0).substring(7));

        credentials.setAuthType(GCPAuthType.SSO_OVER_CLI);
        credentials.setToken("ya29.cli");
        assertEquals("Bearer ya29.cli", credentials.getGoogleCredentials().getRequestMetadata().get("Authorization").get(0));
    }
}
