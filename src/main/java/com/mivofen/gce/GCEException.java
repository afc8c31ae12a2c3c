/*
 * Checked exception for this package that carries either a message or a wrapped cause.
 */
package com.mivofen.gce;

public class GCEException extends Exception {
    public GCEException() {
    }

    public GCEException(String message) {
        super(message);
    }

    public GCEException(Throwable cause) {
        super(cause);
    }
}
