/*
 * Holds, unchanged, the two values that identify this app install to the server.
 */
package ru.ixrevia.ecgdongle.model;

/**
 * Who the app is to the server: its client id and push token.
 */
public class ClientInfo {
    public final String clientId;
    public final String pushToken;

    public ClientInfo(String clientId, String pushToken) {
        this.clientId = clientId;
        this.pushToken = pushToken;
    }
}
