/*
 * Checks that GCEService builds its auth and storage objects from a service-account email, a
 * PKCS12 key URL and a password. It also checks that a failed key load surfaces as a GCEException
 * that keeps the underlying I/O error as its cause.
 */
package com.mivofen.gce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import org.junit.Test;

public class GCEServiceTest {
    /**
     * Resolved from the test classpath root. WebAppTest reuses it, so the file must hold a
     * certificate under the alias privatekey.
     */
    static final URL KEY = GCEServiceTest.class.getResource("/privatekey.p12");

    @Test
    public void loadsKeyStoredUnderPrivatekeyAlias() throws Exception {
        GCEService service = new GCEService("tester@example.com", KEY, "notasecret");
        assertEquals("tester@example.com", service.getAuth().account());
        assertNotNull(service.getAuth().privateKey());
        assertNotNull(service.getStorage());
    }

    @Test
    public void keyLoadingFailuresKeepTheirCause() throws Exception {
        // A wrong password makes PKCS12 loading fail with an IOException.
        assertTrue(loadFailure(KEY, "wrong").getCause() instanceof IOException);
        // The URL resolves against the key's folder, so it names a sibling file that does not
        // exist.
        assertTrue(loadFailure(new URL(KEY, "missing.p12"), "notasecret").getCause() instanceof FileNotFoundException);
    }

    private static GCEException loadFailure(URL key, String password) {
        try {
            new GCEService("tester@example.com", key, password);
        } catch (GCEException e) {
            return e;
        }
        // Reached only when the constructor returns, so a key that loads fails the test.
        throw new AssertionError("key loaded");
    }
}
