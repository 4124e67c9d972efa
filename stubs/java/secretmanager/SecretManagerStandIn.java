/*
 * Stand-in for Google's Secret Manager, which these machines can't reach: a gRPC server with
 * AccessSecretVersion alone, serving the files of a folder (FOLDER/PROJECT/SECRET holds the payload
 * of that secret's versions). It answers NOT_FOUND for a secret it lacks and UNAUTHENTICATED for a
 * call without authorization metadata. The real client reaches it through a CONNECT relay set as
 * the https proxy, over TLS with a self-signed certificate for the service's host name, made at
 * start with keytool and trusted through javax.net.ssl.trustStore.
 */
package secretmanager;

import com.google.cloud.secretmanager.v1.*;
import com.google.protobuf.ByteString;
import io.grpc.*;
import io.grpc.stub.StreamObserver;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;

/**
 * Only AccessSecretVersion is overridden here, so every other call of the service falls to the
 * generated base class, which answers UNIMPLEMENTED, while the real Secret Manager serves them.
 */
public class SecretManagerStandIn extends SecretManagerServiceGrpc.SecretManagerServiceImplBase {
    static final String HOST = "secretmanager.googleapis.com";
    private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Path folder;
    private final Server server;
    private final ServerSocket relay;

    /**
     * Starts the server and the relay on loopback ports; the certificate and trust store go into
     * the state folder.
     */
    public SecretManagerStandIn(Path folder, Path state) throws Exception {
        this.folder = folder;
        Files.createDirectories(state);
        Path keyStore = state.resolve("server.p12");
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore(state));
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
            "-validity", "2", "-keystore", keyStore.toString(), "-storepass", "changeit");
        keytool("-exportcert", "-alias", "server", "-keystore", keyStore.toString(), "-storepass", "changeit", "-file", state.resolve("server.crt").toString());
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", state.resolve("server.crt").toString(),
            "-keystore", trustStore(state).toString(), "-storepass", "changeit");

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        keyManagers.init(store, PASSWORD);
        ServerInterceptor authorized = new ServerInterceptor() {
            @Override
            public <Q, A> ServerCall.Listener<Q> interceptCall(ServerCall<Q, A> call, Metadata headers, ServerCallHandler<Q, A> next) {
                // Only the presence of the header is checked and any value passes, unlike the real
                // Secret Manager, which checks the credentials it carries and refuses a call whose
                // credentials it can't verify.
                if (headers.get(AUTHORIZATION) == null) {
                    call.close(Status.UNAUTHENTICATED.withDescription("Request had no authorization metadata"), new Metadata());
                    return new ServerCall.Listener<>() {};
                }
                return next.startCall(call, headers);
            }
        };
        server = Grpc.newServerBuilderForPort(0, TlsServerCredentials.newBuilder().keyManager(keyManagers.getKeyManagers()).build())
            .addService(ServerInterceptors.intercept(this, authorized))
            .build()
            .start();
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::relay, "CONNECT relay");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static Path trustStore(Path state) {
        return state.resolve("trust.p12");
    }

    public int getProxyPort() {
        return relay.getLocalPort();
    }

    public void stop() throws IOException {
        relay.close();
        server.shutdownNow();
    }

    @Override
    public void accessSecretVersion(AccessSecretVersionRequest request, StreamObserver<AccessSecretVersionResponse> response) {
        SecretVersionName name = SecretVersionName.parse(request.getName());
        try {
            // The version in the name never reaches the lookup, so every version number, and
            // latest, gives the same bytes, unlike the real service, which returns each version's
            // own payload and NOT_FOUND for a version that doesn't exist.
            byte[] payload = Files.readAllBytes(folder.resolve(name.getProject()).resolve(name.getSecret()));
            response.onNext(AccessSecretVersionResponse.newBuilder()
                .setName(request.getName())
                .setPayload(SecretPayload.newBuilder().setData(ByteString.copyFrom(payload)))
                .build());
            response.onCompleted();
        } catch (NoSuchFileException e) {
            response.onError(Status.NOT_FOUND.withDescription("Secret [" + SecretName.of(name.getProject(), name.getSecret()) + "] not found").asException());
        } catch (IOException e) {
            response.onError(Status.INTERNAL.withDescription(e.toString()).asException());
        }
    }

    /**
     * Takes CONNECT requests for the service's host and joins each to the gRPC server.
     */
    private void relay() {
        while (!relay.isClosed()) {
            try {
                Socket client = relay.accept();
                InputStream in = client.getInputStream();
                String request = readLine(in);
                while (!readLine(in).isEmpty()) {
                    // skip the headers
                }
                if (!request.startsWith("CONNECT " + HOST + ":443 ")) {
                    client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    client.close();
                    continue;
                }
                Socket upstream = new Socket(InetAddress.getLoopbackAddress(), ((InetSocketAddress) server.getListenSockets().get(0)).getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(in, upstream);
                pipe(upstream.getInputStream(), client);
            } catch (IOException e) {
                if (!relay.isClosed()) {
                    System.err.println("relay: " + e);
                }
            }
        }
    }

    private static void pipe(InputStream from, Socket to) {
        Thread thread = new Thread(() -> {
            try (to) {
                from.transferTo(to.getOutputStream());
            } catch (IOException ignored) {
                // the other side closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /**
     * Usage: SECRETS_FOLDER STATE_FOLDER. Prints the JVM settings that point the client here and
     * serves until stopped.
     */
    public static void main(String[] args) throws Exception {
        Path state = Path.of(args[1]).toAbsolutePath();
        SecretManagerStandIn standIn = new SecretManagerStandIn(Path.of(args[0]), state);
        System.out.println("-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + standIn.getProxyPort()
            + " -Djavax.net.ssl.trustStore=" + trustStore(state) + " -Djavax.net.ssl.trustStorePassword=changeit");
        System.out.flush();
        Thread.currentThread().join();
    }
}
