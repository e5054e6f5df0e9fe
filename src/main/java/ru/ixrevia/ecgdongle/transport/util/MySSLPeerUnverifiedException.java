/*
 * An unchecked exception for a server certificate that does not match the host.
 */
package ru.ixrevia.ecgdongle.transport.util;

/**
 * The server's certificate does not name the host. Unchecked, as a HostnameVerifier declares
 * nothing.
 */
public class MySSLPeerUnverifiedException extends RuntimeException {
    public MySSLPeerUnverifiedException(String message) {
        super(message);
    }
}
