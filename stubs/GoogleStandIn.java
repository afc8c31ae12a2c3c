// Stand-in for Google's servers, which can't be reached here (JDK only). HTTPS on 127.0.0.1:443 with
// stubs/google.p12: a plain sign-in stand-in for the accounts.google.com token endpoint, and Cloud Storage
// object lookups for www.googleapis.com, answered from <folder>/<bucket>/<name>. HTTP on 127.0.0.1:80: the
// metadata server, answering from a properties file. Run as root: java stubs/GoogleStandIn.java <folder> <metadata>
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class GoogleStandIn {
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final String JSON = "application/json; charset=UTF-8";

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]);
        Properties metadata = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(args[1]))) {
            metadata.load(in);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/computeMetadata/v1/", ex -> {
            String value = metadata.getProperty(ex.getRequestURI().getPath().substring("/computeMetadata/v1/".length()));
            if (!"Google".equals(ex.getRequestHeaders().getFirst("Metadata-Flavor"))) {
                send(ex, 403, "Metadata-Flavor: Google header missing", "text/plain");
            } else if (value == null) {
                send(ex, 404, "Not Found", "text/plain");
            } else {
                send(ex, 200, value, "text/plain");
            }
        });

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/google.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/o/oauth2/token", ex -> {
            String form = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), UTF_8), "UTF-8");
            // Google's token endpoint verifies the JWT assertion's signature and claims. This stub
            // only checks that the grant type and an assertion field are present.
            if (!form.contains("grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer") || !form.contains("assertion=")) {
                send(ex, 400, "{\"error\":\"invalid_grant\"}", JSON);
                return;
            }
            String token = UUID.randomUUID().toString();
            // Tokens stay valid for the life of the process, unlike Google's, which expire after
            // the stated hour.
            tokens.add(token);
            send(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}", JSON);
        });
        https.createContext("/storage/v1/b/", ex -> {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            // path: /storage/v1/b/<bucket>/o/<URL-encoded name>
            String[] parts = ex.getRequestURI().getRawPath().substring("/storage/v1/b/".length()).split("/o/", 2);
            String name = parts.length < 2 ? "" : URLDecoder.decode(parts[1], "UTF-8");
            Path file = folder.resolve(parts[0]).resolve(name);
            if (!tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                send(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}", JSON);
            } else if (!Files.isRegularFile(file)) {
                send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}", JSON);
            } else {
                // Google returns many more fields, and its generation is a version number. Here
                // generation is the file's modified time in milliseconds.
                send(ex, 200, String.format("{\"bucket\":\"%s\",\"name\":\"%s\",\"generation\":\"%d\",\"size\":\"%d\"}",
                        parts[0], name, Files.getLastModifiedTime(file).toMillis(), Files.size(file)), JSON);
            }
        });
        http.start();
        https.start();
        System.out.println("GoogleStandIn listening on 127.0.0.1:80 and 127.0.0.1:443");
    }

    static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
