/*
 * Unchecked, so it can leave any transport call without being declared.
 */
package ru.ixrevia.transport.exception;

/**
 * A request to a device failed. Unchecked, so transport calls surface it through any session
 * method.
 */
public class RequestFailedException extends RuntimeException {
    public RequestFailedException() {
    }

    public RequestFailedException(String message) {
        super(message);
    }

    public RequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestFailedException(Throwable cause) {
        super(cause);
    }

    /**
     * The reason is kept only in the message text. For example, 5 and "busy" give "5: busy".
     */
    public RequestFailedException(int reason, String message) {
        super(reason + ": " + message);
    }

    /**
     * Always false here. Subclasses can override it to mark a failure caused by the device
     * disconnecting.
     */
    public boolean isDeviceDisconnectedReason() {
        return false;
    }
}
