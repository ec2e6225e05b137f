/*
 * Stand-in for the platform's backend, which can't be had here (named in the README). It serves the
 * library's "local" environment, https://localhost:443 (EnvironmentConfig.localEnvironment), from the
 * data in stubs/backend.json:
 *   GET /miniapp-manager-api/o/environments/{environmentKey}/configure?bundleId=...
 *       -> that environment as ConfigureRalrirelEnvironmentResponse JSON
 *   GET /share-api/share/{workspaceId}
 *       -> that workspace as RalrirelAppWorkspaceResponseDTO JSON
 * An unknown environment key or workspace id answers 404. The TLS certificate is the self-signed
 * localhost one the build makes (target/stub.p12); the test JVM trusts it. Started in-process, once.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubBackend {

    private static HttpsServer server;

    private StubBackend() {
    }

    /** Starts the server unless this JVM already did. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        JsonObject data = JsonParser.parseString(
                Files.readString(Paths.get("stubs", "backend.json"))).getAsJsonObject();
        JsonObject environments = data.getAsJsonObject("environments");
        JsonObject workspaces = data.getAsJsonObject("workspaces");

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(Paths.get("target", "stub.p12").toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // /miniapp-manager-api/o/environments/{environmentKey}/configure
        https.createContext("/miniapp-manager-api/o/environments/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            JsonObject environment = path.length == 6 && path[5].equals("configure")
                    ? environments.getAsJsonObject(path[4]) : null;
            if (environment == null) {
                answer(exchange, 404, null);
                return;
            }
            JsonObject body = new JsonObject();
            body.add("application", environment.get("application"));
            body.add("environment", environment.get("environment"));
            body.add("apps", environment.get("apps"));
            body.add("config", environment.get("config"));
            answer(exchange, 200, body);
        });
        // /share-api/share/{workspaceId}
        https.createContext("/share-api/share/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            JsonObject state = path.length == 4 ? workspaces.getAsJsonObject(path[3]) : null;
            if (state == null) {
                answer(exchange, 404, null);
                return;
            }
            JsonObject body = new JsonObject();
            body.addProperty("id", path[3]);
            body.add("state", state);
            answer(exchange, 200, body);
        });
        https.start();
        server = https;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = (body == null ? "{\"message\":\"not found\"}" : body.toString())
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
