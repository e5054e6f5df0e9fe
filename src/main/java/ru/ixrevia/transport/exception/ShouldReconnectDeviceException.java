/*
 * Tells the caller to reconnect the device and retry.
 */
package ru.ixrevia.transport.exception;

/**
 * The caller should connect the device again and repeat its call.
 */
public class ShouldReconnectDeviceException extends Exception {
    public ShouldReconnectDeviceException() {
        super("should reconnect device");
    }
}
