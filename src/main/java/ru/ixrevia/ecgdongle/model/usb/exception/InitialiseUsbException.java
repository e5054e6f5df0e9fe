/*
 * Thrown when USB setup fails, with a message and, where one exists, the underlying cause.
 */
package ru.ixrevia.ecgdongle.model.usb.exception;

/**
 * The USB device could not be set up: no usable interface or endpoints, or it would not open.
 */
public class InitialiseUsbException extends Exception {
    public InitialiseUsbException(String message) {
        super(message);
    }

    public InitialiseUsbException(String message, Throwable cause) {
        super(message, cause);
    }
}
