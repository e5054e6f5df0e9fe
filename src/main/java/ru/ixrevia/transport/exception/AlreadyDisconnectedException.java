/*
 * Thrown when a call reaches a device that is already detached.
 */
package ru.ixrevia.transport.exception;

/**
 * The device is no longer attached.
 */
public class AlreadyDisconnectedException extends Exception {
    public AlreadyDisconnectedException() {
        super("already disconnected");
    }
}
