package com.renritor.net.auth.gcp;

import com.google.gson.Gson;
import host.HostExample;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Input for the host example, as a user writes it, and a service-account key made for the tests.
 */
public final class TestInput {
    static final String CLIENT_EMAIL = "robot@demo.iam.gserviceaccount.com";
    private static String keyJson;
    private static Path keyFile;

    static Properties props(String... keyValues) {
        Properties input = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            input.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return input;
    }

    /**
     * The input with more keys and values after it.
     */
    static String[] with(String[] input, String... keyValues) {
        String[] all = Arrays.copyOf(input, input.length + keyValues.length);
        System.arraycopy(keyValues, 0, all, input.length, keyValues.length);
        return all;
    }

    static List<String> run(String command, String... keyValues) throws Exception {
        return HostExample.run(command, props(keyValues));
    }

    /**
     * The driver properties that connect prints, without the token and identity lines.
     */
    static List<String> driverProperties(String... keyValues) throws Exception {
        return run("connect", keyValues).stream().filter(line -> line.contains("=")).toList();
    }

    public static synchronized String keyJson() throws Exception {
        if (keyJson == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
            keyJson = new Gson().toJson(Map.of(
                "type", "service_account", "project_id", "demo", "private_key_id", "k1", "private_key", pem,
                "client_email", CLIENT_EMAIL, "client_id", "1", "token_uri", "https://oauth2.googleapis.com/token"));
        }
        return keyJson;
    }

    static synchronized String keyFile() throws Exception {
        if (keyFile == null) {
            keyFile = Files.createTempFile("key", ".json");
            Files.writeString(keyFile, keyJson());
            keyFile.toFile().deleteOnExit();
        }
        return keyFile.toString();
    }
}
