package com.renritor.net.auth.gcp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.renritor.net.auth.gcp.TestInput.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The "Web Browser" sign-in against stubs/gcloud; surefire points CLOUDSDK_CONFIG at target/gcloud
 * and signs in ann@example.com.
 */
class GcloudSignInTest {
    private static final String GCLOUD = new File("stubs/gcloud").getAbsolutePath();
    private static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();

    @BeforeEach
    void signedOut() throws Exception {
        Path state = Path.of(System.getenv("CLOUDSDK_CONFIG"));
        if (Files.exists(state)) {
            try (Stream<Path> files = Files.walk(state)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    @Test
    void firstSignInThenQuietPath() throws Exception {
        String[] input = {"model", AuthModelGCPBigquery.ID, "gcp.authType", "SSO_OVER_CLI", "gcp.sso", "true", "pref.gcp.cli.executable", GCLOUD};
        List<String> first = run("connect", input);
        assertTrue(first.get(0).startsWith("OAuthAccessToken=ya29."), first.get(0));
        assertEquals(List.of("OAuthType=2", "identity: ann@example.com"), List.of(first.get(1), first.get(3)));
        // Already signed in: the same token, no new login.
        assertEquals(first.get(0), run("connect", input).get(0));
        List<String> spanner = run("connect", "model", AuthModelGCPSpanner.ID, "gcp.authType", "SSO_OVER_CLI", "gcp.sso", "true", "pref.gcp.cli.executable", GCLOUD);
        assertEquals(first.get(0).replace("OAuthAccessToken", "oauthToken"), spanner.get(0));
    }

    @Test
    void signOutThenRefreshSignsInAgain() throws Exception {
        host.HostExample.startPlugin(props("pref.gcp.cli.executable", GCLOUD));
        AuthModelGCPCredentials credentials = new AuthModelGCPCredentials();
        credentials.setAuthType(GCPAuthType.SSO_OVER_CLI);
        credentials.setSsoOverCli(true);
        credentials.resolveCredentials(MONITOR);
        String firstToken = credentials.getToken();
        assertTrue(credentials.closeSession(MONITOR));
        assertNull(credentials.getToken());
        assertTrue(credentials.refreshSession(MONITOR));
        assertTrue(credentials.getToken().startsWith("ya29."));
        assertNotEquals(firstToken, credentials.getToken());
        assertEquals("ann@example.com", credentials.getUserIdentity(MONITOR));

        // A failing CLI run throws its stderr text.
        host.HostExample.startPlugin(props("pref.gcp.cli.executable", GCLOUD + " unknown"));
        DBCException error = assertThrows(DBCException.class, () -> credentials.closeSession(MONITOR));
        assertEquals("ERROR: (gcloud) This stand-in has no command: unknown auth revoke", error.getMessage().trim());
    }

    @Test
    void keyFileIdentityIsTheServiceAccount() throws Exception {
        assertEquals("identity: " + CLIENT_EMAIL,
            run("connect", "model", AuthModelGCPBigquery.ID, "gcp.authType", "SERVICE_ACCOUNT", "gcp.sa_config_path", keyFile()).get(2));
    }
}
