package com.renritor.net.auth.gcp;

import host.HostExample;

import java.util.List;
import java.util.Properties;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.junit.jupiter.api.Test;

import static com.renritor.net.auth.gcp.TestInput.*;
import static org.junit.jupiter.api.Assertions.*;

class SessionCredentialsTest {

    @Test
    void sessionCredentialsWithAndWithoutLogin() throws Exception {
        assertEquals(List.of("OAuthAccessToken=ya29.session", "OAuthType=2"), driverProperties("model", AuthModelGCPBigquery.ID,
            "gcp.authType", "SESSION_CREDENTIALS", "session.google-openid", "ya29.session"));
        assertEquals(List.of("oauthToken=ya29.session"), driverProperties("model", AuthModelGCPSpanner.ID,
            "gcp.authType", "SESSION_CREDENTIALS", "session.google-openid", "ya29.session"));
        DBCException error = assertThrows(DBCException.class, () -> run("connect", "model", AuthModelGCPSpanner.ID, "gcp.authType", "SESSION_CREDENTIALS"));
        assertEquals("Google session credentials are missing", error.getMessage());
    }

    @Test
    void workspaceSessionOnlyInDistributedSingleUserApplication() throws Exception {
        String[] input = {"model", AuthModelGCPSpanner.ID, "distributed", "true", "gcp.use_session_credentials", "",
            "gcp.authType", "ACCESS_TOKEN", "gcp.access_token", "stored", "session.google-openid", "ya29.workspace"};
        assertEquals("ya29.workspace", load(input).getToken());
        // The stored properties are not loaded then.
        assertEquals(GCPAuthType.DEFAULT, load(input).getAuthType());
        input[3] = "false";
        assertNull(load(input).getToken());
        input[3] = "true";
        AuthModelGCPSimpleCredentials multiUser = load(with(input, "multiuser", "true"));
        assertNull(multiUser.getToken());
        assertEquals("stored", multiUser.getAccessToken());
    }

    @Test
    void cloudSessionCredentialsOverrideTheirFieldGroup() throws Exception {
        String[] input = {"model", AuthModelGCPBigquery.ID, "gcp.authType", "PREGENERATED_OAUTH", "gcp.client_id", "id",
            "gcp.client_secret", "secret", "gcp.refresh_token", "refresh",
            "cloud.gcp.authType", "SERVICE_ACCOUNT", "cloud.gcp.sa_config_path", "/keys/k.json"};
        assertEquals(List.of("OAuthPvtKeyPath=/keys/k.json", "OAuthType=0"), driverProperties(input));
        AuthModelGCPSimpleCredentials credentials = load(input);
        assertEquals(List.of("id", "secret", "refresh"), List.of(credentials.getClientId(), credentials.getClientSecret(), credentials.getRefreshToken()));

        // In a multi-user application only an external data source takes them.
        String[] multiUser = with(input, "multiuser", "true");
        assertEquals(GCPAuthType.PREGENERATED_OAUTH, load(multiUser).getAuthType());
        assertEquals(GCPAuthType.SERVICE_ACCOUNT, load(with(multiUser, "external", "true")).getAuthType());
        // The other field group: the loaded key path stays.
        AuthModelGCPSimpleCredentials token = load("model", AuthModelGCPBigquery.ID, "gcp.authType", "SERVICE_ACCOUNT",
            "gcp.sa_config_path", "/keys/k.json", "cloud.gcp.authType", "PREGENERATED_OAUTH", "cloud.gcp.client_id", "cloud-id");
        assertEquals(List.of("cloud-id", "/keys/k.json"), List.of(token.getClientId(), token.getServiceAccountConfigPath()));
    }

    private static AuthModelGCPSimpleCredentials load(String... keyValues) throws Exception {
        Properties input = props(keyValues);
        HostExample.startPlugin(input);
        return new AuthModelGCPBigquery().loadCredentials(new HostExample.Container(input), HostExample.configuration(input));
    }
}
