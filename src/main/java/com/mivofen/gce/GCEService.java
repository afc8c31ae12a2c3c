package com.mivofen.gce;

import com.google.cloud.AuthCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class GCEService {
    private final AuthCredentials.ServiceAccountAuthCredentials auth;
    private final Storage storage;

    /**
     * Creates and initializes a GCEService. Assumes the private key is in PKCS12 format.
     * You can get the key by downloading the P12 key id.
     * @param googleAccessId The Google access id
     * @param privateKeyUrl The Google P12 URL
     * @param password The Google P12 password
     * @throws GCEException if the private key cannot be loaded
     */
    public GCEService(String googleAccessId, URL privateKeyUrl, String password) throws GCEException {
        // A null password fails here with a NullPointerException, before any key is read.
        PrivateKey key = loadKeyFromPkcs12(privateKeyUrl, password.toCharArray());
        auth = AuthCredentials.createFor(googleAccessId, key);
        storage = StorageOptions.builder().authCredentials(auth).build().service();
    }

    private static PrivateKey loadKeyFromPkcs12(URL privateKeyUrl, char[] password) throws GCEException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // The same password unlocks both the keystore and the key entry below.
            try (InputStream in = privateKeyUrl.openStream()) {
                ks.load(in, password);
            }
            // The key must be stored under this alias; if no entry has it, getKey returns null and
            // a null key goes on to the credentials.
            return (PrivateKey) ks.getKey("privatekey", password);
        } catch (KeyStoreException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | CertificateException ex) {
            // Every loading failure surfaces as GCEException with the original as its cause.
            throw new GCEException(ex);
        }
    }

    public AuthCredentials.ServiceAccountAuthCredentials getAuth() {
        return auth;
    }

    public Storage getStorage() {
        return storage;
    }

    /**
     * Gets the google project id from within a Google environment.
     * You do not need this to access the GCE storage library.
     * This is basically a convenience method.
     * Probably only works on a Google VM.
     * @return the google project id
     */
    public static String getGoogleProjectId() {
        RestTemplate template = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.TEXT_HTML));
        // The metadata server refuses requests that lack this header.
        headers.set("Metadata-Flavor", "Google");
        HttpEntity<String> entity = new HttpEntity<>(null, headers);
        // This host name resolves only inside Google Cloud; elsewhere exchange throws an unchecked
        // exception. The body is the numeric project id as plain text.
        ResponseEntity<String> response = template.exchange("http://metadata/computeMetadata/v1/project/numeric-project-id", HttpMethod.GET, entity, String.class);
        return response.getBody();
    }
}
