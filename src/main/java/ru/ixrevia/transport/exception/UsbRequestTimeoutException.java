/*
 * A RequestFailedException whose message carries the message count.
 */
package ru.ixrevia.transport.exception;

/**
 * A USB request timed out; messageCount is how many messages had been sent before it.
 */
public class UsbRequestTimeoutException extends RequestFailedException {
    public UsbRequestTimeoutException(int messageCount) {
        // For example, 3 gives "USB request timed out after 3 messages".
        super("USB request timed out after " + messageCount + " messages");
    }
}
