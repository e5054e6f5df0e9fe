/*
 * A server refusal that carries the server's numeric error code. The one-argument constructor sets
 * it to 0, meaning no code was given.
 */
package ru.ixrevia.ecgdongle.transport.util;

/**
 * The server refused a request; errorCode is the server's code, 0 when it gave none.
 */
public class WebRequestException extends Exception {
    private final int errorCode;

    public WebRequestException(String message) {
        this(message, 0);
    }

    public WebRequestException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
