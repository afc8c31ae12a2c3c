/*
 * Runs the web application end to end. A separate JVM runs GoogleStandIn, then an embedded Jetty
 * serves src/main/webapp on a free port, with the account and key passed in as system properties.
 * The tests check that /files/<name> redirects to a bucket URL whose signature verifies against
 * the test key. They also check that a missing object or a bare /files gives 404, and that the
 * project id comes from the metadata endpoint.
 */
package com.mivofen.gce;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web application and GCEService against stubs/GoogleStandIn.java, which needs root for ports 80 and 443. */
public class WebAppTest {
    private static final String ACCOUNT = "tester@gce-demo.iam.gserviceaccount.com";
    private static Process standIn;
    private static Server server;

    @BeforeClass
    public static void start() throws Exception {
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GoogleStandIn.java",
                "stubs/objects", "stubs/metadata.properties").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine(); // waits until it listens
        // Set before Jetty starts the webapp, so they are in place when it initializes.
        System.setProperty("gce.accessId", ACCOUNT);
        System.setProperty("gce.keyUrl", GCEServiceTest.KEY.toString());
        System.setProperty("gce.keyPassword", "notasecret");
        // Port 0 lets Jetty choose a free port, which request() reads back from the first
        // connector.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        standIn.destroy();
    }

    @Test
    public void redirectsToSignedUrl() throws Exception {
        HttpURLConnection get = request("GET", "/files/docs/hello.txt");
        assertEquals(302, get.getResponseCode());
        URL location = new URL(get.getHeaderField("Location"));
        assertEquals("/gce-bucket/docs/hello.txt", location.getPath());
        Map<String, String> query = new HashMap<>();
        for (String pair : location.getQuery().split("&")) {
            // Each value is URL-decoded, which restores the + and / characters in the Base64
            // signature before it is decoded.
            query.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "UTF-8"));
        }
        assertEquals(ACCOUNT, query.get("GoogleAccessId"));
        long expires = Long.parseLong(query.get("Expires"));
        // Expires is in seconds, and the signed URL is expected to last 600 seconds. The 10-second
        // tolerance covers the time between the request and this check.
        assertEquals(System.currentTimeMillis() / 1000 + 600, expires, 10);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = GCEServiceTest.KEY.openStream()) {
            keyStore.load(in, "notasecret".toCharArray());
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(keyStore.getCertificate("privatekey"));
        // The signed string is the method, empty Content-MD5 and Content-Type lines, the expiry in
        // seconds and the /bucket/object path, joined by newlines.
        signature.update(("GET\n\n\n" + expires + "\n/gce-bucket/docs/hello.txt").getBytes(UTF_8));
        assertTrue(signature.verify(Base64.getDecoder().decode(query.get("Signature"))));
        // HEAD must redirect just as GET does.
        assertEquals(302, request("HEAD", "/files/docs/hello.txt").getResponseCode());
    }

    @Test
    public void missingObjectOrNoPathIsNotFound() throws Exception {
        assertEquals(404, request("GET", "/files/docs/missing.txt").getResponseCode());
        // A path with no object name also yields 404.
        assertEquals(404, request("GET", "/files").getResponseCode());
    }

    @Test
    public void readsProjectIdFromMetadataServer() {
        assertEquals("123456789012", GCEService.getGoogleProjectId());
    }

    private static HttpURLConnection request(String method, String path) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be inspected.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        return connection;
    }
}
